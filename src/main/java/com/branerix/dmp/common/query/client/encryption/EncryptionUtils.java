/*
 * Converts between strings and byte buffers in UTF-8 for the encryption steps.
 */
package com.branerix.dmp.common.query.client.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class EncryptionUtils
{

	private static Charset charset = StandardCharsets.UTF_8;

	/**
	 * Copies limit bytes starting at the current position, so the buffer must start at position
	 * zero; afterwards its position sits at the limit.
	 */
	public static String getString( ByteBuffer byteBuffer )
	{
		byte[] tmpBytes = new byte[byteBuffer.limit()];
		byteBuffer.get( tmpBytes, 0, byteBuffer.limit() );
		return new String( tmpBytes, charset );
	}

	public static ByteBuffer getByteBuffer( String str )
	{
		return ByteBuffer.wrap( str.getBytes( charset ) );
	}
}
