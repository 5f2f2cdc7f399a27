package com.branerix.dmp.common.query.client.token.device;

import java.util.Map;

/**
 * Device information provider.
 */
public interface DeviceInfoProvider
{
	/**
	 * Returns the device information that identifies the current environment for device authorization process.
	 *
	 * @return the device information.
	 */
	Map<String, String> getDeviceInfo();
}
