package com.branerix.dmp.common.query.client.token.device;

import java.util.Locale;

/**
 * The operating system families the device token folder is laid out for, read from the
 * {@code os.name} system property.
 */
public enum OS
{
	WINDOWS, MAC, UNIX, SOLARIS, OTHER;

	public static OS getCurrentOs()
	{
		// Lower-cased with the root locale, so the checks do not depend on the default locale. A
		// missing property gives OTHER.
		String name = System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT );
		// The first match wins, so the order of the checks decides a name that contains more than
		// one marker.
		if ( name.contains( "win" ) )
		{
			return WINDOWS;
		}
		if ( name.contains( "mac" ) )
		{
			return MAC;
		}
		if ( name.contains( "nix" ) || name.contains( "nux" ) || name.contains( "aix" ) )
		{
			return UNIX;
		}
		if ( name.contains( "sunos" ) )
		{
			return SOLARIS;
		}
		return OTHER;
	}
}
