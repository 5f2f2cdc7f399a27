/*
 * Plugs an identity step into EncryptionManager: encode and decode return the buffer unchanged, so
 * encrypt and decrypt come down to JSON text wrapped in URL-safe Base64.
 */
package com.branerix.dmp.common.query.client.encryption;

import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;

public class Base64EncryptionManager extends EncryptionManager
{

	public Base64EncryptionManager( ObjectMapper objectMapper )
	{
		super( objectMapper );
	}

	@Override
	protected ByteBuffer encode( ByteBuffer byteBuffer )
	{
		return byteBuffer;
	}

	@Override
	protected ByteBuffer decode( ByteBuffer byteBuffer )
	{
		return byteBuffer;
	}
}
