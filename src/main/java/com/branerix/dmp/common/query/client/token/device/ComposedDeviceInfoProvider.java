/*
 * Merges the device info of several named providers into one map, prefixing each key with the
 * provider's name and a dot; only the properties provider, named prop, is registered.
 */
package com.branerix.dmp.common.query.client.token.device;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ComposedDeviceInfoProvider implements DeviceInfoProvider
{

	private final Map<String, DeviceInfoProvider> deviceInfoProviders = new HashMap<>();

	public ComposedDeviceInfoProvider()
	{
		deviceInfoProviders.put( "prop", new PropertiesDeviceInfoProvider() );
	}

	@Override
	public Map<String, String> getDeviceInfo()
	{
		Map<String, String> collectedDeviceInfo = new HashMap<>();

		for ( Map.Entry<String, DeviceInfoProvider> deviceInfoProviderEntry : deviceInfoProviders.entrySet() )
		{
			Map<String, String> deviceInfo = deviceInfoProviderEntry.getValue().getDeviceInfo();
			// The prefix keeps keys from different providers apart, e.g. OS_NAME from prop becomes
			// prop.OS_NAME.
			collectedDeviceInfo.putAll( deviceInfo.entrySet().stream().collect( Collectors.toMap( e -> deviceInfoProviderEntry.getKey()
				+ "." + e.getKey(), Map.Entry::getValue ) ) );
		}

		return collectedDeviceInfo;
	}


}
