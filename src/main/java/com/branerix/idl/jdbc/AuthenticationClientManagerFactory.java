/*
 * Builds an AuthenticationClientManager whose retry settings start from defaults read once from a
 * "retry" resource bundle in the driver's package, which a connection's properties may override.
 * The static initializer parses the attempt count as an int and both delays as ISO-8601 durations
 * converted to milliseconds. create then assembles a RetryConfiguration with one strict rule,
 * applies any connection overrides and records the result in lastRetryConfiguration. Finally it
 * passes that configuration, a default TimeoutConfiguration and the clients to the manager, with
 * metrics turned off.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.oauth.client.AuthenticationClientManager;
import com.branerix.dmp.common.oauth.client.OAuthClient;
import com.branerix.dmp.common.oauth.client.RetryConfiguration;
import com.branerix.dmp.common.oauth.client.RetryWhenCustomRule;
import com.branerix.dmp.common.oauth.client.TimeoutConfiguration;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationClientManagerFactory {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationClientManagerFactory.class);

    /**
     * The defaults are loaded once, at class initialization. If the bundle or a key is missing, or
     * a value will not parse, initialization throws and the class cannot be used.
     */
    static final int ATTEMPTS, INITIAL_DELAY, MAX_DELAY;

    static {
        ResourceBundle retryBundle = ResourceBundle.getBundle(Driver.class.getPackage().getName() + ".retry");
        ATTEMPTS = Integer.parseInt(retryBundle.getString("retry.attempts"));
        // For example, "PT0.5S" becomes 500 milliseconds.
        INITIAL_DELAY = (int) Duration.parse(retryBundle.getString("retry.initialDelay")).toMillis();
        MAX_DELAY = (int) Duration.parse(retryBundle.getString("retry.maxDelay")).toMillis();
    }

    /**
     * Overwritten by every create call, so it always holds the configuration built most recently.
     */
    static RetryConfiguration lastRetryConfiguration;

    private AuthenticationClientManagerFactory() {
    }

    public static AuthenticationClientManager create(
            Set<OAuthClient> oAuthClients,
            ConnectionProperties connectionProperties
    ) {
        Objects.requireNonNull(oAuthClients, "oAuthClients can not be null");
        Objects.requireNonNull(connectionProperties, "connectionProperties can not be null");

        // The one strict rule; it is registered below under "dlsInternalErrors" and matches on
        // RetryRules.internalErrorProcessingCondition.
        RetryWhenCustomRule.Rule internalSystemErrors = new RetryWhenCustomRule.Rule(-1,
                Collections.emptyMap(), null, RetryRules.internalErrorProcessingCondition);

        Map<String, RetryWhenCustomRule.Rule> strictRules = new HashMap<>();
        strictRules.put("dlsInternalErrors", internalSystemErrors);

        RetryConfiguration retryConfiguration = new RetryConfiguration();
        retryConfiguration.setAttempts(ATTEMPTS);
        retryConfiguration.setStrictRules(strictRules);
        retryConfiguration.setInitialDelayMillis(INITIAL_DELAY);
        retryConfiguration.setMaximumDelayMillis(MAX_DELAY);

        log.debug("Initial retryConfiguration: {}", retryConfiguration);

        // Overrides are applied only when at least one of the three properties is set. Each one
        // present replaces just its own default. For example, with only REQUEST_RETRIES=5,
        // attempts become 5 and both delays keep their bundle values.
        if (connectionProperties.hasProperty(ConnectionProperty.REQUEST_RETRIES) ||
                connectionProperties.hasProperty(ConnectionProperty.REQUEST_RETRY_INITIAL_DELAY) ||
                connectionProperties.hasProperty(ConnectionProperty.REQUEST_RETRY_MAX_DELAY)) {

            log.debug("Custom retry settings detected");

            connectionProperties.getOptionalProperty(ConnectionProperty.REQUEST_RETRIES, Integer.class)
                    .ifPresent(retryConfiguration::setAttempts);

            // Delay overrides are duration strings as well, so "PT2S" sets 2000 milliseconds.
            connectionProperties.getOptionalProperty(ConnectionProperty.REQUEST_RETRY_INITIAL_DELAY, String.class)
                    .ifPresent(value -> retryConfiguration.setInitialDelayMillis((int) Duration.parse(value).toMillis()));

            connectionProperties.getOptionalProperty(ConnectionProperty.REQUEST_RETRY_MAX_DELAY, String.class)
                    .ifPresent(value -> retryConfiguration.setMaximumDelayMillis((int) Duration.parse(value).toMillis()));

            log.debug("New retryConfiguration: {}", retryConfiguration);
        }

        // Recorded before the manager is constructed.
        lastRetryConfiguration = retryConfiguration;

        AuthenticationClientManager authenticationClientManager = new AuthenticationClientManager(
                new TimeoutConfiguration(),
                retryConfiguration,
                oAuthClients);
        // Metrics are switched off on every manager this factory returns.
        authenticationClientManager.setMetricsEnabled(false);
        return authenticationClientManager;
    }
}
