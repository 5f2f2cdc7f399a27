/*
 * Binds a timeout under the datalake property prefix through Spring configuration properties, with
 * a default of ten minutes when no value is set. The current value is logged once after the bean
 * is set up.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.javax.annotation.PostConstruct;
import com.branerix.idl.shaded.org.springframework.boot.context.properties.ConfigurationProperties;
import com.branerix.idl.shaded.org.springframework.context.annotation.Configuration;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the default timeout when fetching OAuthClient.
 */
@Configuration
@ConfigurationProperties(TimeoutConfiguration.KEY_PREFIX)
public class TimeoutConfiguration {

    private final Logger log = LoggerFactory.getLogger(getClass());
    public static final String KEY_PREFIX = "datalake";

    /**
     * The default applies unless a datalake.timeout property is supplied and bound through
     * setTimeout.
     */
    private Duration timeout = Duration.ofMinutes(10);

    public Duration getTimeout() {
        return timeout;
    }

    public void setTimeout(Duration timeout) {
        this.timeout = timeout;
    }

    @PostConstruct
    public void afterStartup() {
        log.info(toString());
    }

    @Override
    public String toString() {
        return String.format("%s [timeout=%s]", this.getClass().getSimpleName(), timeout);
    }
}
