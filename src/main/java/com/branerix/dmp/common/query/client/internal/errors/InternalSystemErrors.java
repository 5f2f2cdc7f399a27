/*
 * Keeps a process-wide registry that maps an internal error code to its retry flag. The static
 * block fills it once from a JSON array on the classpath when the class loads. Later calls can add
 * or replace entries at runtime, and lookups fall back to a shared unknown entry. All state is
 * static, so every caller in the JVM sees the same definitions.
 */
package com.branerix.dmp.common.query.client.internal.errors;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import com.branerix.idl.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InternalSystemErrors is responsible for loading and parsing a JSON file containing the definitions for
 * all of DLS internal system errors.  Every internal system error is represented as an error code and an indicator
 * for whether the error is an error that should be retried.
 */
public class InternalSystemErrors
{
	private static final Logger log = LoggerFactory.getLogger( InternalSystemErrors.class );
	/**
	 * Fallback returned for unmapped codes, with code -1 and no retry; updates accept only codes
	 * above zero, so no update can register -1.
	 */
	static final InternalSystemError UNKNOWN_INTERNAL_ERROR = new InternalSystemError( -1, false );

	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * A concurrent map lets runtime updates and lookups from different threads run without extra
	 * locking; a later definition for the same code replaces the earlier one.
	 */
	private static final ConcurrentMap<Integer, InternalSystemError> errorMap = new ConcurrentHashMap<>();

	static
	{
		// Load and parse the default definitions from a JSON resource on the classpath.
		try( InputStream errors = InternalSystemErrors.class.getClassLoader().getResourceAsStream
			( "com.branerix.dmp.common.query.client/dls-internal-error-definitions.json" ) )
		{
			// Entries loaded here skip the positive-code check that updateErrorDefinition applies.
			Arrays.stream( mapper.readValue( errors, InternalSystemError[].class ) )
				.forEach( error -> errorMap.put( error.errorCode, error ) );
		}
		catch ( IOException | IllegalArgumentException e )
		{
			// Thrown from a static initializer, this surfaces as ExceptionInInitializerError and
			// leaves the class unusable for the rest of the JVM's life.
			throw new InternalErrorCodeProcessingException( "Unable to process the internal error definitions.", e );
		}
	}

	private InternalSystemErrors()
	{
		// Hide the default constructor
	}

	public static void updateErrorDefinitions( String jsonDefinition )
	{
		try
		{
			// The whole array is parsed before any entry is applied, so malformed JSON leaves the
			// registry unchanged.
			Arrays.stream( mapper.readValue( jsonDefinition, InternalSystemError[].class ) )
				.forEach( InternalSystemErrors::updateErrorDefinition );
		}
		catch ( JsonProcessingException e )
		{
			log.warn( "Unable to update the error definitions, malformed JSON", e );
		}
	}

	public static void updateErrorDefinition( InternalSystemError errorDefinition )
	{
		// Zero and negative codes, such as 0 or -1, are logged and dropped.
		if ( errorDefinition.errorCode > 0 )
		{
			errorMap.put( errorDefinition.getErrorCode(), errorDefinition );
		}
		else
		{
			log.warn( "Error definition contains an invalid error code ({}) and will not be added to the error map",
				errorDefinition.errorCode );
		}
	}

	public static InternalSystemError getErrorForCode( int internalErrorCode )
	{
		return errorMap.getOrDefault( internalErrorCode, UNKNOWN_INTERNAL_ERROR );
	}

	public static Set<InternalSystemError> getErrors()
	{
		// Returns a copy of the current values, so changing the set leaves the registry untouched.
		return new HashSet<>( errorMap.values() );
	}

	/**
	 * One definition as read from the JSON properties code and retry; equals and hashCode both use
	 * the two fields.
	 */
	public static class InternalSystemError
	{
		private final int errorCode;
		private final boolean retry;

		@JsonCreator
		public InternalSystemError( @JsonProperty( "code" ) int errorCode, @JsonProperty( "retry" ) boolean retry )
		{
			this.errorCode = errorCode;
			this.retry = retry;
		}

		public boolean shouldRetry()
		{
			return retry;
		}

		public int getErrorCode()
		{
			return errorCode;
		}

		@Override
		public boolean equals( Object other )
		{
			if ( other instanceof InternalSystemError )
			{
				InternalSystemError otherError = ( InternalSystemError ) other;
				return otherError.shouldRetry() == retry && otherError.getErrorCode() == errorCode;
			}

			return false;
		}

		@Override
		public int hashCode()
		{
			return Objects.hash( errorCode, retry );
		}
	}

}
