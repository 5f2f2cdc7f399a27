/*
 * Holds retry settings bound from datalake.retry.* and turns them into a RetryWhen predicate and a
 * RetryDelay. Setters reject single values that are out of range. validate checks that the initial
 * delay does not exceed the maximum; it runs after construction and again each time a predicate or
 * delay is made. The predicate reads the fields when it runs, so later setter calls change its
 * outcome.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.javax.annotation.PostConstruct;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;
import com.branerix.idl.shaded.org.springframework.boot.context.properties.ConfigurationProperties;
import com.branerix.idl.shaded.org.springframework.context.annotation.Configuration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Configuration
@ConfigurationProperties(RetryConfiguration.KEY_PREFIX)
public class RetryConfiguration {

    private final Logger log = LoggerFactory.getLogger(getClass());

    public static final String KEY_PREFIX = "datalake.retry";

    /**
     * Zero turns retry off through useRetry; the defaults give five attempts, with delays from one
     * to ten seconds.
     */
    private int attempts = 5;
    private Map<String, RetryWhenCustomRule.Rule> rules = Collections.emptyMap();
    /**
     * Has no getter; it is read only by retryWhen.
     */
    private Map<String, RetryWhenCustomRule.Rule> strictRules = Collections.emptyMap();
    private int initialDelayMillis = 1000;
    private int maximumDelayMillis = 10000;

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {

        if (attempts < 0) {
            throw new IllegalArgumentException("The '" + KEY_PREFIX + ".attempts' has to be a non-negative number. Current value is: " + attempts);
        }

        this.attempts = attempts;
    }

    public Map<String, RetryWhenCustomRule.Rule> getRules() {
        return rules;
    }

    public void setRules(Map<String, RetryWhenCustomRule.Rule> rules) {
        this.rules = rules;
    }

    public void setStrictRules(Map<String, RetryWhenCustomRule.Rule> strictRules) {
        this.strictRules = strictRules;
    }

    public int getInitialDelayMillis() {
        return initialDelayMillis;
    }

    public void setInitialDelayMillis(int initialDelayMillis) {

        if (initialDelayMillis <= 0) {
            throw new IllegalArgumentException("The '" + KEY_PREFIX + ".initial-delay-millis' has to be a bigger that zero. Current value is: " + initialDelayMillis);
        }

        this.initialDelayMillis = initialDelayMillis;
    }

    public int getMaximumDelayMillis() {
        return maximumDelayMillis;
    }

    public void setMaximumDelayMillis(int maximumDelayMillis) {

        if (maximumDelayMillis <= 0) {
            throw new IllegalArgumentException("The '" + KEY_PREFIX + ".maximum-delay-millis' has to be a bigger that zero. Current value is: " + maximumDelayMillis);
        }

        this.maximumDelayMillis = maximumDelayMillis;
    }

    public void validate() {
        // For example, an initial delay of 2000 with a maximum of 1500 fails here, although each
        // value passed its own setter.
        if (this.initialDelayMillis > this.maximumDelayMillis) {
            throw new IllegalArgumentException("the '"+ KEY_PREFIX + ".maximum-delay-millis' needs to be bigger or equal to '" + KEY_PREFIX + ".initial-delay-millis'."
                + " The '" + KEY_PREFIX + ".initial-delay-millis' is: " + this.initialDelayMillis
                + " and the '" + KEY_PREFIX + ".maximum-delay-millis' is: " + this.maximumDelayMillis);
        }
    }

    @PostConstruct
    public void afterStartup() {
        log.debug(toString());
        validate();
    }

    public boolean useRetry() {
        return attempts > 0;
    }

    public RetryWhen retryWhen() {
        validate();

        return (requestContext, retryState) -> {
            // With the default of 5, attemptsLessThan receives 6.
            boolean hasAttemptsLeft = RetryWhen.attemptsLessThan(attempts + 1).test(requestContext, retryState);

            // A retry needs the strict rules to pass strictTest, and then either a server error or
            // a pass from the plain rules; both rule lists are copied from the map values on every
            // evaluation.
            boolean isNonTerminal = new RetryWhenCustomRule(new ArrayList<>(strictRules.values())).strictTest(requestContext, retryState) &&
                    (RetryWhen.serverError().test(requestContext, retryState) || new RetryWhenCustomRule(new ArrayList<>(rules.values())).test(requestContext, retryState));

            // Logs only when a retry would otherwise happen but the attempts are used up; the
            // status is null when the last call has no response.
            if (!hasAttemptsLeft && isNonTerminal) {
                log.error(requestContext, "Request failed after {} retries. Last http status code: {}", attempts,
                        retryState.getLastCallResult().getResponse().map(Response::getStatus).orElse(null));
            }

            return hasAttemptsLeft && isNonTerminal;
        };
    }

    public RetryDelay retryDelay() {
        validate();

        // Equal values, e.g. 1000 and 1000, give a fixed delay; the defaults of 1000 and 10000
        // give an exponential delay bounded by those two values.
        if (initialDelayMillis == maximumDelayMillis) {
            return RetryDelay.fixed(Duration.ofMillis(initialDelayMillis));
        } else {
            return RetryDelay.exponential(Duration.ofMillis(initialDelayMillis), Duration.ofMillis(maximumDelayMillis));
        }
    }

    @Override
    public String toString() {
        return String.format("%s [attempts=%s, rules=%s, strictRules=%s, initialDelayMillis=%s, maximumDelayMillis=%s]",
                getClass().getSimpleName(), attempts, rules, strictRules, initialDelayMillis, maximumDelayMillis);
    }
}
