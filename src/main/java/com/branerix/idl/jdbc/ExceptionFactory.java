package com.branerix.idl.jdbc;

import java.time.Instant;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates exceptions for errors where they may or may not have a {@code
 * SQLException} to back them.
 */
public class ExceptionFactory {

	private final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * The error message provider.
	 */
	private final ResourceBundle messages;

	/**
	 * Fails fast on a null bundle, so createText never has to check messages for null.
	 */
	public ExceptionFactory(ResourceBundle errorMessages) {
		this.messages = Objects.requireNonNull(errorMessages);
		log.info("Using messages from {}", messages);
	}

	/**
	 * Creates a formatted error message suitable for use with an {@code Exception} or
	 * logging.
	 *
	 * @param category the category of error, e.g., {@code IDL JDBC}.
	 * @param code the error code specific to the type of error in the category.
	 * @param queryId the query identifier, maybe {@code null}.
	 * @param messageParameters optional message parameters if these were used to look
	 * up the error.
	 *
	 * @return a formatted error message.
	 */
	public String createText(String category, int code, String queryId,
			Object... messageParameters) {
		StringBuilder fullMessage = new StringBuilder();

		fullMessage.append(category);
		fullMessage.append(" Error ");
		fullMessage.append(code);

		try {
			// Keys take the form "error.<code>", e.g. code 42 looks up "error.42". The text is a
			// String.format pattern filled from messageParameters.
			String message = messages.getString("error." + code);

			if (message != null && !message.trim().isEmpty()) {
				fullMessage.append("\n\n");
				fullMessage.append(String.format(message, messageParameters));
			}
		} catch (MissingResourceException e) {
			// A missing key is only logged. The message still carries the category, code, query id
			// and timestamp.
			log.warn("Missing error message for {}", code);
		}

		if (queryId != null && !queryId.trim().isEmpty()) {
			fullMessage.append("\n\n");
			fullMessage.append(queryId);
		}

		fullMessage.append("\n\n");
		// Every text ends with the current instant, so the same error raised at different times
		// gives different text.
		fullMessage.append(Instant.now());

		return fullMessage.toString();
	}

	/**
	 * Unchecked wrapper around createText with no cause attached.
	 */
	public RuntimeException generic(String category, int code, String queryId,
			Object... messageParameters) {
		return new RuntimeException(createText(category, code, queryId, messageParameters));
	}
}
