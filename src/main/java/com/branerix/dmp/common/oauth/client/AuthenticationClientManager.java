package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage the OAuthClient objects and allow invokers to obtain them by unique id.
 * <p>
 * The primary purpose of this class is to act as a manager of OAuthClient
 * objects.
 * </p>
 * 
 */
public class AuthenticationClientManager {
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	// store clients by id
	private Map<String, OAuthClient> oAuthClients = new HashMap<>();

	private String normalize(String str) {
		// Uses the default locale, so the same id may normalize differently under locales with
		// special casing rules.
		return str.toLowerCase();
	}

	private Optional<MeterRegistry> metrics;
	
	private boolean metricsEnabled = true;

	private final RetryConfiguration retryConfiguration;
	
	/**
	 * Constructor.  This involves processing of all the implementations of the {@link OAuthClient}
	 * API that applications have configured that need to be configured and serviced.
	 *
	 * @param timeoutConfiguration timeout configuration to configure into the individual clients
	 * @param retryConfiguration the retry configuration to use
	 * @param clients an Set of {@link OAuthClient} implementations to service
	 * @throws RuntimeException if a conflicting id is found while adding a client.
	 */
	public AuthenticationClientManager(TimeoutConfiguration timeoutConfiguration, RetryConfiguration retryConfiguration, Set<OAuthClient> clients) {
		// Null metrics means clients are never wrapped with metering decorators.
		this(timeoutConfiguration, retryConfiguration, clients, null);
	}
		
	/**
	 * Constructor.  This involves processing of all the implementations of the {@link OAuthClient}
	 * API that applications have configured that need to be configured and serviced.
	 *
	 * @param timeoutConfiguration timeout configuration to configure into the individual clients
	 * @param retryConfiguration the retry configuration to use
	 * @param clients an Set of {@link OAuthClient} implementations to service
	 * @param metrics the metrics registry to update (can be null)
	 * @throws RuntimeException if a conflicting id is found while adding a client.
	 */
	public AuthenticationClientManager(TimeoutConfiguration timeoutConfiguration, RetryConfiguration retryConfiguration, Set<OAuthClient> clients, MeterRegistry metrics) {
		Objects.requireNonNull(timeoutConfiguration, "Timeout configuration cannot be null.");
		this.retryConfiguration = Objects.requireNonNull(retryConfiguration, "Retry configuration cannot be null.");
		
		// run through all available clients and store them along with their ids
		for (OAuthClient client: clients) {
			// store the timeout
			client.setTimeout(timeoutConfiguration.getTimeout());
			
			// store all client ids
			for (String id : client.getIds()) {
				// Ids differing only in case collide and are rejected as conflicts.
				String normalizedId = normalize(id);
				// if an id is already present, then there is a conflict
				if (oAuthClients.containsKey(normalizedId)) {
					// A conflict stops construction, leaving earlier clients with their timeout
					// already set.
					throw new RuntimeException("Conflicting '" + id + "' client id during processing " + client.getClass() + " client.");
				}
				oAuthClients.put(normalizedId, client);
			}
			
		}
		
		this.metrics = Optional.ofNullable(metrics);
		this.metrics.ifPresent(m -> log.info("Will wrap clients with {} unless disabled", MeteringOAuthClient.class));
	}
	
	/**
	 * Get an {@link OAuthClient} object using the unique id.
	 * <p>
	 * Retrieve the {@link OAuthClient} object for the unique id.
	 * @param id the unique id of the {@link OAuthClient} object to obtain
	 * @return {@link OAuthClient} for that id
	 * @throws IllegalArgumentException if an unsupported id is requested
	 */
	public OAuthClient getClient(String id) {
		// validate id is supported and if not present throw exception
		Objects.requireNonNull(id);
		String normalizedId = normalize(id);
		if (!oAuthClients.containsKey(normalizedId)) {
			throw new IllegalArgumentException("No client with '" + id + "' id available. Add a client with '" + id + "' id to the project or choose one of available ids. Available ids: " + getIds().toString());
		}
		OAuthClient client = oAuthClients.get(normalizedId);
		
		// Decorators are applied on every call, so each call returns a new wrapper and picks up
		// the current metricsEnabled value.
		client = applyDecorators(client);

		return client;
	}

	/**
	 * Decorate the client with metering and retry wrappers as configured.
	 * @param client to be wrapped.
	 * @return client the new client to use.
	 */
	protected OAuthClient applyDecorators(OAuthClient client) {
		if (metricsEnabled && metrics.isPresent()) {
			// Order matters: metering sits inside retry so each individual attempt is timed, and
			// the URI template capture goes outermost so it runs before retries.
			client = new MeteringOAuthClient(client, metrics.get());
		}
		if (retryConfiguration.useRetry()) {
			RetryWhen retryWhen = retryConfiguration.retryWhen();
			RetryDelay retryDelay = retryConfiguration.retryDelay();
			client = new RetryingOAuthClient(client, retryWhen, retryDelay);
		}
		if (metricsEnabled && metrics.isPresent()) {
			client = new MeteringUriTemplateCapture(client);
		}
		return client;
	}

	/**
	 * Report the full list of client ids that this object knows about.
	 *
	 * @return a Set of Strings, never null
	 */
	public Set<String> getIds() {
		// This is a live view of the internal map, not a copy.
		return oAuthClients.keySet();
	}
	
	/**
	 * Whether the manager is producing metrics on the client.
	 * <p>
	 * This value only has an effect if a metrics registry was provided.
	 *
	 * @return whether the client is producing metrics.
	 */
	public boolean isMetricsEnabled() {
		return metricsEnabled;
	}

	/**
	 * Allow control over dynamic enabling or disabling of metrics
	 * dynamically.
	 * 
	 * @param metricsEnabled
	 *          whether or not to apply metrics collection
	 */
	public void setMetricsEnabled(boolean metricsEnabled) {
		this.metricsEnabled = metricsEnabled;
		// Only affects clients obtained after this call; wrappers already returned keep their
		// behavior.
		log.info("metricsEnabled is now {} (metrics registry is {})", this.metricsEnabled, metrics);
	}
	
	/**
	 * Whether the manager is not producing metrics on the client.
	 * <p>
	 * This value only has an effect if a metrics registry was provided.
	 *
	 * @return whether the client is not producing metrics.
	 * @deprecated for inverse case {@link #isMetricsEnabled()}
	 */
	@Deprecated
	public boolean isDisableMetrics() {
		return !isMetricsEnabled();
	}

	/**
	 * Allow control over dynamic enabling or disabling of metrics
	 * dynamically.
	 * 
	 * @param disableMetrics
	 *          whether or not to disable metrics collection
	 * @deprecated for inverse case {@link #setMetricsEnabled(boolean)}
	 */
	@Deprecated
	public void setDisableMetrics(boolean disableMetrics) {
		setMetricsEnabled(!disableMetrics);
	}

}
