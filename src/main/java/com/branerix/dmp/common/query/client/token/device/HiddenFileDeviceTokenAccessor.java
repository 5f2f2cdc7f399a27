/*
 * Stores each device token as a file named after its token id with a .dt extension, holding the
 * encrypted token as UTF-8 text, in the folder given by the configuration. Storing creates the
 * folder when needed and overwrites any file for the same id. Listing and deleting treat a missing
 * folder as empty, and I/O failures are rethrown unchecked with a message naming the step.
 */
package com.branerix.dmp.common.query.client.token.device;

import com.branerix.idl.shaded.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HiddenFileDeviceTokenAccessor implements DeviceTokenAccessor
{

	private static final String DEVICE_TOKEN_EXTENSION = "dt";
	private static final String UTF_8 = "UTF-8";

	private final HiddenFileDeviceTokenAccessorConfiguration configuration;

	public HiddenFileDeviceTokenAccessor( HiddenFileDeviceTokenAccessorConfiguration configuration )
	{
		this.configuration = configuration;
	}

	@Override
	public void storeDeviceToken( String tokenId, String encryptedToken )
	{
		// Creating the folder first lets the first store succeed on a machine that has never held
		// a token.
		if ( !Files.exists( configuration.getDeviceTokenFolderPath() ) )
		{
			try
			{
				Files.createDirectories( configuration.getDeviceTokenFolderPath() );
			}
			catch ( IOException ex )
			{
				throw new RuntimeException( "Failed to create the device token storage.", ex );
			}
		}

		try
		{
			FileUtils.writeByteArrayToFile(
				FileUtils.getFile( configuration.getDeviceTokenFolderPath().toFile(), tokenId
					.toString() + "." + DEVICE_TOKEN_EXTENSION ),
				encryptedToken.getBytes( Charset.forName( UTF_8 ) ) );
		}
		catch ( IOException ex )
		{
			throw new RuntimeException( "Failed to write the device token to the device token storage.", ex );
		}
	}

	@Override
	public Map<String, String> getDeviceTokens()
	{
		Map<String, String> tokens = new HashMap<>();

		if ( Files.exists( configuration.getDeviceTokenFolderPath() ) )
		{
			// Only files ending in .dt that sit directly inside the folder are read; subfolders
			// are not searched.
			Collection<File> tokenFiles = FileUtils.listFiles( configuration.getDeviceTokenFolderPath().toFile(),
				new String[]
				{
					DEVICE_TOKEN_EXTENSION
				}, false );

			for ( File tokenFile : tokenFiles )
			{
				// Strips the extension and its dot: abc.dt has 6 characters, and keeping the first
				// 3 gives abc.
				String tokenId = tokenFile.getName().substring( 0, tokenFile.getName().length() - DEVICE_TOKEN_EXTENSION.length() - 1 );

				String encryptedToken;
				try
				{
					encryptedToken = FileUtils.readFileToString( tokenFile, Charset.forName( UTF_8 ) );
				}
				catch ( IOException ex )
				{
					// One unreadable file aborts the whole listing rather than skipping that
					// token.
					throw new RuntimeException( "Failed to read the device token from the device token storage.", ex );
				}

				tokens.put( tokenId, encryptedToken );
			}

		}

		return tokens;
	}

	@Override
	public void deleteDeviceToken( String tokenId )
	{
		if ( Files.exists( configuration.getDeviceTokenFolderPath() ) )
		{
			File tokenFile = FileUtils.getFile( configuration.getDeviceTokenFolderPath().toFile(), tokenId
				+ "." + DEVICE_TOKEN_EXTENSION );
			// Deleting an id that has no file does nothing and raises no error.
			if ( tokenFile.exists() )
			{
				try
				{
					FileUtils.forceDelete( tokenFile );
				}
				catch ( IOException ex )
				{
					throw new RuntimeException( "Failed to delete the device token from the device token storage.", ex );
				}
			}
		}
	}
}
