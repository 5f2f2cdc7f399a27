/*
 * Collects the values for the placeholder headers used by the Api templates, keyed by Key. Each
 * with-method stores one value and returns this for chaining, and calling it again for the same
 * key replaces the earlier value.
 */
package com.branerix.dmp.common.query.client.token.device;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class HeaderTokens
{

	/**
	 * Pairs each HTTP header name with the placeholder key that stands for its value in a
	 * template.
	 */
	public enum Key
	{
		TENANT_ID( "X-TenantId", "tenant_id" ), USER_ID( "X-UserId", "user_id" ), BASE64_ENCODED_DEVICE_INFO( "X-DeviceInfo",
			"base64_device_info" ), ENCRYPTED_DEVICE_TOKEN( "X-DeviceToken", "encrypted_device_token" ), DEVICE_TOKEN_ID( "X-DeviceTokenId",
				"device_token_id" );

		private String headerKey;
		private String placeholderKey;

		Key( String headerKey, String placeholderKey )
		{
			this.headerKey = headerKey;
			this.placeholderKey = placeholderKey;
		}

		public String getHeaderKey()
		{
			return headerKey;
		}

		public String getPlaceholderKey()
		{
			return placeholderKey;
		}

		public String getPlaceholder()
		{
			// Wraps the key in braces, e.g. TENANT_ID gives {tenant_id}, the form placed into the
			// Api template headers.
			return "{" + placeholderKey + "}";
		}
	}

	private Map<HeaderTokens.Key, String> parameters = new HashMap<>();

	public Set<Map.Entry<HeaderTokens.Key, String>> getParameters()
	{
		// Returns the map's live entry view, so keys that were never set are simply absent.
		return parameters.entrySet();
	}

	public HeaderTokens withTenantId( String tenantId )
	{
		parameters.put( HeaderTokens.Key.TENANT_ID, tenantId );
		return this;
	}

	public HeaderTokens withUserId( String userId )
	{
		parameters.put( HeaderTokens.Key.USER_ID, userId );
		return this;
	}

	public HeaderTokens withDeviceInfo( String base64DeviceInfo )
	{
		parameters.put( HeaderTokens.Key.BASE64_ENCODED_DEVICE_INFO, base64DeviceInfo );
		return this;
	}

	public HeaderTokens withDeviceToken( String encryptedDeviceToken )
	{
		parameters.put( HeaderTokens.Key.ENCRYPTED_DEVICE_TOKEN, encryptedDeviceToken );
		return this;
	}

	public HeaderTokens withDeviceTokenId( String deviceTokenId )
	{
		parameters.put( HeaderTokens.Key.DEVICE_TOKEN_ID, deviceTokenId );
		return this;
	}

}
