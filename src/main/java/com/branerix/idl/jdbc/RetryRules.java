package com.branerix.idl.jdbc;

import com.branerix.dmp.common.oauth.client.RetryState;
import com.branerix.dmp.common.query.client.internal.errors.DatalakeErrorMessage;
import com.branerix.dmp.common.query.client.internal.errors.InternalSystemErrors;
import com.branerix.idl.shaded.javax.ws.rs.ProcessingException;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class simply wraps helper functions on
 * {@code RetryState}
 * that dictate specific retry behavior and defines a
 * base 'retry conditions' for this platform
 */
public class RetryRules {
	/**
	 * Holds only static rules; never instantiated.
	 */
	private RetryRules() {}
	
	private static final Logger log = LoggerFactory.getLogger(RetryRules.class);
	
	/**
     * Retries when we have an internal system error from the service,
     * fails fast if the error is user facing.
     */
	public final static Function<RetryState, Boolean> internalErrorProcessingCondition = retryState -> {
		// Defaults to retry. Only a parsed Datalake error whose code maps to a non-retryable error
		// turns this off.
		boolean shouldRetry = true;
		if (retryState.getLastCallResult().getResponse().isPresent()) {
			Response response = retryState.getLastCallResult().getResponse().get();
			// Buffering lets the entity be read twice, as the trace log does after a failed parse.
			// A response that cannot be buffered keeps the default of retrying.
			if (response.bufferEntity()) {
				try {
					DatalakeErrorMessage body = response.readEntity(DatalakeErrorMessage.class);
					if (body != null && body.getMessage() != null) {
						log.info("Received Datalake Error \"{}\" with code {}, evaluating retry-ability", body.getMessage(), body.getMessageCode());
						shouldRetry = InternalSystemErrors.getErrorForCode(body.getMessageCode()).shouldRetry();
					} else {
						log.debug("Datalake error not received, continuing.");
					}
				} catch (ProcessingException ex) {
					log.debug("Unable to process message, is not a Datalake error", ex);
					log.trace("Response was: {}", response.readEntity(String.class));
				}
			}
		}
		return shouldRetry;
	};
}
