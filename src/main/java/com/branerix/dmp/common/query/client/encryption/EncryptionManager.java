/*
 * Turns any Jackson-serializable object into a URL-safe string and back, with a subclass hook in
 * the middle. encrypt runs JSON, then UTF-8 bytes, then encode, then URL-safe Base64; decrypt runs
 * the same steps in reverse, so each subclass's decode must undo its encode. The shared
 * ObjectMapper decides how objects map to JSON, and processing errors are logged and rethrown
 * unchecked.
 */
package com.branerix.dmp.common.query.client.encryption;

import com.branerix.idl.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EncryptionManager
{
	private static final Logger LOG = LoggerFactory.getLogger( EncryptionManager.class );
	private final ObjectMapper objectMapper;

	protected EncryptionManager( ObjectMapper objectMapper )
	{
		this.objectMapper = objectMapper;
	}

	public final <T> String encrypt( T object )
	{
		try
		{
			ByteBuffer buffer = EncryptionUtils.getByteBuffer( objectMapper.writeValueAsString( object ) );
			buffer = encode( buffer );
			// Base64 is applied outside the hook, so whatever bytes encode produces still come out
			// as URL-safe text.
			buffer = Base64.getUrlEncoder().encode( buffer );
			return EncryptionUtils.getString( buffer );
		}
		catch ( JsonProcessingException e )
		{
			LOG.error( e.getMessage() );
			throw new RuntimeException( e );
		}
	}

	public final <T> T decrypt( String encodedData, Class<T> clazz )
	{
		try
		{
			ByteBuffer buffer = EncryptionUtils.getByteBuffer( encodedData );
			buffer = Base64.getUrlDecoder().decode( buffer );
			buffer = decode( buffer );
			return objectMapper.readValue( EncryptionUtils.getString( buffer ), clazz );
		}
		catch ( IOException e )
		{
			LOG.error( e.getMessage() );
			throw new RuntimeException( e );
		}
	}

	protected abstract ByteBuffer encode( ByteBuffer byteBuffer );

	protected abstract ByteBuffer decode( ByteBuffer byteBuffer );
}
