/*
 * Reports five JVM system properties describing the OS and user, keyed by enum constant name, e.g.
 * OS_NAME, instead of the property name os.name.
 */
package com.branerix.dmp.common.query.client.token.device;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesDeviceInfoProvider implements DeviceInfoProvider
{
	private enum PropertyKeys
	{

		OS_NAME( "os.name" ), OS_VERSION( "os.version" ), OS_ARCH( "os.arch" ), USER_COUNTRY( "user.country" ), USER_NAME( "user.name" );

		private final String key;

		PropertyKeys( String key )
		{
			this.key = key;
		}

		public String getKey()
		{
			return key;
		}
	}

	@Override
	public Map<String, String> getDeviceInfo()
	{
		Map<String, String> deviceInfo = new HashMap<>();
		Properties properties = System.getProperties();

		for ( PropertyKeys propertyKey : PropertyKeys.values() )
		{
			// Properties that are not set are left out rather than stored with a null value.
			if ( properties.containsKey( propertyKey.getKey() ) )
			{
				deviceInfo.put( propertyKey.name(), System.getProperty( propertyKey.getKey() ) );
			}
		}

		return deviceInfo;
	}
}
