package com.branerix.dmp.common.query.client.token.device;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * A mutable JSON body with chainable setters. Unknown fields are ignored, and either field stays
 * null when absent. The reason is held as plain text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForbiddenMessage
{
	private String message;
	private String reason;

	/**
	 * Gets the message.
	 *
	 * @return the message.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Sets the message.
	 *
	 * @param message New message.
	 */
	public ForbiddenMessage setMessage( String message )
	{
		this.message = message;
		return this;
	}

	/**
	 * Gets the reason for the forbidden error.
	 *
	 * @return the reason for the forbidden error.
	 */
	public String getReason()
	{
		return reason;
	}

	/**
	 * Sets the reason for the forbidden error.
	 *
	 * @param reason New value for the reason for the forbidden error.
	 */
	public ForbiddenMessage setReason( String reason )
	{
		this.reason = reason;
		return this;
	}

	/**
	 * Compares both fields null-safely, and only against an instance of exactly the same class.
	 */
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
		ForbiddenMessage that = ( ForbiddenMessage ) o;
		return Objects.equals( message, that.message ) && Objects.equals( reason, that.reason );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( message, reason );
	}
}
