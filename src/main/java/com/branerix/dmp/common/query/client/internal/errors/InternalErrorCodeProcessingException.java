package com.branerix.dmp.common.query.client.internal.errors;

import com.branerix.dmp.common.query.client.QueryClientException;

/**
 * Error thrown when we could not read the error code definitions.
 */
public class InternalErrorCodeProcessingException extends QueryClientException
{

	/**
	 * Thrown from the static initializer of InternalSystemErrors when the bundled definitions
	 * cannot be read or parsed.
	 */
	public InternalErrorCodeProcessingException( String msg, Exception ex )
	{
		super( msg, ex );
	}
}
