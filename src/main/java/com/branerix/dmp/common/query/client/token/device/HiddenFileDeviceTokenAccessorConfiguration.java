package com.branerix.dmp.common.query.client.token.device;

import com.branerix.idl.shaded.org.apache.commons.io.FileUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * Holds the folder where token files live. Equality and hashCode depend only on that path.
 */
public class HiddenFileDeviceTokenAccessorConfiguration
{
	private static final String[] DEFAULT_PARTS = new String[]
	{
		"infor", "datalake", "device", "token"
	};

	private Path deviceTokenFolderPath;

	/**
	 * Constructs hidden file device token accessor configurations with the following default parts:
	 * {@code "infor", "datalake", "device", "token"}
	 *
	 * @see HiddenFileDeviceTokenAccessorConfiguration#getDefaultParts()
	 */
	public HiddenFileDeviceTokenAccessorConfiguration()
	{
		this( DEFAULT_PARTS );
	}

	/**
	 * Constructs hidden file device token accessor configurations with the given parts for the device token folder.
	 *
	 * @param deviceTokenFolderPathParts parts for the device token folder.
	 * @see HiddenFileDeviceTokenAccessorConfiguration#getDefaultParts()
	 */
	public HiddenFileDeviceTokenAccessorConfiguration( String... deviceTokenFolderPathParts )
	{
		setDeviceTokenFolderPathParts( deviceTokenFolderPathParts );
	}

	/**
	 * Constructs hidden file device token accessor configurations with the given device token folder.
	 *
	 * @param deviceTokenFolderPath device token folder.
	 */
	public HiddenFileDeviceTokenAccessorConfiguration( Path deviceTokenFolderPath )
	{
		// Uses the path exactly as given, without the OS lookup or dot prefixes applied to parts.
		this.deviceTokenFolderPath = deviceTokenFolderPath;
	}

	public static String[] getDefaultParts()
	{
		return DEFAULT_PARTS;
	}

	public Path getDeviceTokenFolderPath()
	{
		return deviceTokenFolderPath;
	}

	/**
	 * Replaces any path previously derived from parts.
	 */
	public HiddenFileDeviceTokenAccessorConfiguration setDeviceTokenFolderPath( Path deviceTokenFolderPath )
	{
		this.deviceTokenFolderPath = deviceTokenFolderPath;
		return this;
	}

	/**
	 * Set the parts for the device token folder path.
	 *
	 * <p>The device token folder is determined from the OS:</p>
	 * <ul>
	 *     <li>Windows: {@code %APPDATA%\<deviceTokenFolderPathParts>}</li>
	 *     <li>Mac, Unix and Solaris: the user home directory followed by the parts, each prefixed with a dot</li>
	 * </ul>
	 *
	 * @param deviceTokenFolderPathParts parts for the device token folder.
	 * @return {@code this}
	 */
	public HiddenFileDeviceTokenAccessorConfiguration setDeviceTokenFolderPathParts( String... deviceTokenFolderPathParts )
	{
		// The path is resolved at call time from the running OS and environment. It does not
		// change afterwards.
		switch ( OS.getCurrentOs() )
		{
			case WINDOWS:
				this.deviceTokenFolderPath = Paths.get( System.getenv("APPDATA"), deviceTokenFolderPathParts );
				break;
			case MAC:
			case UNIX:
			case SOLARIS:
				// Each part gets a leading dot so every folder level is hidden. For example, parts
				// "a" and "b" give <home>/.a/.b.
				String[] escapedParts = new String[deviceTokenFolderPathParts.length];
				for ( int i = 0; i < deviceTokenFolderPathParts.length; i++ )
				{
					escapedParts[i] = "." + deviceTokenFolderPathParts[i];
				}
				this.deviceTokenFolderPath = Paths.get(FileUtils.getUserDirectoryPath(), escapedParts );
				break;
			// Any other OS fails here. Since the parts constructors call this method, construction
			// fails too.
			default:
				throw new RuntimeException( "Unsupported OS type '" + OS.getCurrentOs() + "'" );
		}
		return this;
	}

	@Override
	public boolean equals( Object o )
	{
		if ( this == o )
		{
			return true;
		}
		if ( o == null || getClass() != o.getClass() )
		{
			return false;
		}
		HiddenFileDeviceTokenAccessorConfiguration that = ( HiddenFileDeviceTokenAccessorConfiguration ) o;
		return Objects.equals( deviceTokenFolderPath, that.deviceTokenFolderPath );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( deviceTokenFolderPath );
	}
}
