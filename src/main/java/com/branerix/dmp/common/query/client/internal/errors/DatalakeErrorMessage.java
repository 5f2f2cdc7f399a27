/*
 * Immutable holder for an error reply read from JSON: the creator maps the message, messageCode
 * and messageCategory properties, and toString prints all three for logs.
 */
package com.branerix.dmp.common.query.client.internal.errors;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Extra properties in the JSON are skipped, so new fields from the sender do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatalakeErrorMessage
{

	private final String message;
	private final int messageCode;
	private final String messageCategory;

	/**
	 * Each property is required, so a reply lacking any of the three fails deserialization rather
	 * than yielding null or zero.
	 */
	@JsonCreator
	public DatalakeErrorMessage( @JsonProperty( required = true, value = "message" ) String message,
		@JsonProperty( required = true, value = "messageCode" ) int messageCode,
		@JsonProperty( required = true, value = "messageCategory" ) String messageCategory )
	{
		this.message = message;
		this.messageCode = messageCode;
		this.messageCategory = messageCategory;
	}

	public String getMessage()
	{
		return message;
	}

	public int getMessageCode()
	{
		return messageCode;
	}

	public String getMessageCategory()
	{
		return messageCategory;
	}

	@Override
	public String toString()
	{
		return "DatalakeErrorMessage{" + "message='" + message + '\'' + ", messageCode=" + messageCode + ", messageCategory='" + messageCategory + '\'' + '}';
	}
}
