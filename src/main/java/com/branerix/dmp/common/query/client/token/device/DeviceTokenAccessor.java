package com.branerix.dmp.common.query.client.token.device;

import java.util.Map;

/**
 * Persists encrypted device tokens keyed by token id. The same id is used to list and delete them.
 */
public interface DeviceTokenAccessor
{
	/**
	 * Stores the device token.
	 *
	 * @param tokenId Device token id.
	 * @param encryptedToken Encrypted device token.
	 */
	void storeDeviceToken( String tokenId, String encryptedToken );

	/**
	 * Gets all device tokens.
	 *
	 * @return a map of encrypted device token with the token id as the key.
	 */
	Map<String, String> getDeviceTokens();

	/**
	 * Deletes the device token.
	 *
	 * @param tokenId Device token id.
	 */
	void deleteDeviceToken( String tokenId );
}
