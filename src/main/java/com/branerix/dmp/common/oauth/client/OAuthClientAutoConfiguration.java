/*
 * Supplies default Spring beans for the OAuth client stack, and each one backs off when the
 * application defines its own. The tlsValidation property picks the TLS beans: "false" gives a
 * trust-all SSLContext and a verifier that accepts every host. "true", or no value, gives a
 * validating context and a verifier that returns false for every host. Any other value matches
 * neither pair. The SSLContext and verifier feed the NoAuthenticationClient, and every OAuthClient
 * bean is gathered into the AuthenticationClientManager together with the timeout and retry
 * settings.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.io.micrometer.core.instrument.MeterRegistry;
import com.branerix.idl.shaded.org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import com.branerix.idl.shaded.org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import com.branerix.idl.shaded.org.springframework.boot.context.properties.ConfigurationProperties;
import com.branerix.idl.shaded.org.springframework.context.annotation.Bean;
import com.branerix.idl.shaded.org.springframework.context.annotation.Configuration;
import com.branerix.idl.shaded.org.springframework.context.annotation.PropertySource;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Configuration
@PropertySource("classpath:com/branerix/dmp/common/oauth/client/common-oauth-client.properties")
public class OAuthClientAutoConfiguration {

	private static final Logger LOG = LoggerFactory.getLogger(OAuthClientAutoConfiguration.class);

	static {
		// Runs once when the class loads, before any bean is built, and overwrites any value set
		// earlier, logging the value it replaces; JSSE reads this property for the protocols that
		// client connections enable.
		final String propertyName = "jdk.tls.client.protocols";
		final String tlsWhiteList = "TLSv1.2, TLSv1.3";

		String existing = System.getProperty(propertyName);
		if(existing != null && !existing.trim().isEmpty()){
			LOG.info("Replacing existing system property {} value of {} with {}", propertyName, existing, tlsWhiteList);
		} else {
			LOG.info("Setting system property {} to {}", propertyName, tlsWhiteList);
		}

		System.setProperty(propertyName, tlsWhiteList);
	}



	@Bean
	@ConditionalOnMissingBean(SSLContext.class)
	@ConditionalOnProperty(name="tlsValidation", havingValue="false")
	public SSLContext getSSLContext() {
		LOG.info("Creating SSLContext that trusts everything");
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null random source leave those parts to the defaults; only
			// the trust manager is replaced.
			context.init(null, new TrustManager[] { new NoVerificationX509TrustManager() }, null);
			return context;
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			throw new IllegalStateException("No TLS support", e);
		}
	}

	@Bean
	@ConditionalOnMissingBean(HostnameVerifier.class)
	@ConditionalOnProperty(name="tlsValidation", havingValue="false")
	public HostnameVerifier getVerifier() {
		LOG.info("Creating HostnameVerifier that allows certificate/host name mismatches");
		// Returns true for any host name and session.
		return (s, sslSession) -> true;
	}

	@Bean
	@ConditionalOnMissingBean(SSLContext.class)
	@ConditionalOnProperty(name="tlsValidation", havingValue="true", matchIfMissing=true)
	public SSLContext validatingSSLContext() {
		LOG.info("Creating SSLContext using the default Java certificate validation");
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			try {
				// If building the delegating manager or calling init fails with
				// KeyManagementException, the context is re-initialised with nulls, which uses the
				// platform default trust managers; a second failure goes to the outer catch.
				context.init(null, new TrustManager[] { new DelegatingX509TrustManager() }, null);
			} catch (KeyManagementException e) {
				// Log it and fall back to the default Java behaviour.
				LOG.debug("Could not create a delegating trust manager, certificate logging will be reduced. ", e);
				context.init(null, null, null);
			}

			return context;
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			throw new IllegalStateException("No TLS support", e);
		}
	}

	@Bean
	@ConditionalOnMissingBean(HostnameVerifier.class)
	@ConditionalOnProperty(name="tlsValidation", havingValue="true", matchIfMissing=true)
	public HostnameVerifier strictHostnameVerifier() {
		LOG.info("Creating HostnameVerifier that rejects all certificate/host name mismatches");
		// Returns false for every host name and session.
		return (s, sslSession) -> false;
	}

	@Bean
	@ConditionalOnMissingBean(NoAuthenticationClient.class)
	public NoAuthenticationClient getNoAuthenticationClient(SSLContext sslContext, HostnameVerifier hostnameVerifier) {

		// Uses whichever SSLContext and HostnameVerifier beans the tlsValidation branch produced,
		// or the application's own beans.
		NoAuthenticationClient noAuthenticationClient = new NoAuthenticationClient(sslContext, hostnameVerifier);
		LOG.debug("Creating NoAuthenticationClient... client ids: " + Arrays.toString(noAuthenticationClient.getIds()));
		return noAuthenticationClient;
	}

	@Bean
	@ConditionalOnMissingBean(TimeoutConfiguration.class)
	public TimeoutConfiguration timeoutConfiguration() {
		LOG.debug("Creating TimeoutConfiguration...");
		return new TimeoutConfiguration();
	}

	@Bean
	@ConditionalOnMissingBean(RetryConfiguration.class)
	public RetryConfiguration retryConfiguration() {
		LOG.debug("Creating RetryConfiguration...");
		return new RetryConfiguration();
	}

	/**
	 * Binds dmp.common.oauth.client.* properties onto the returned manager. The Set parameter
	 * collects every OAuthClient bean, including the NoAuthenticationClient above.
	 */
	@Bean
	@ConfigurationProperties(prefix = "dmp.common.oauth.client")
	@ConditionalOnMissingBean(AuthenticationClientManager.class)
	public AuthenticationClientManager getAuthenticationClientManager(TimeoutConfiguration timeoutConfiguration,
			RetryConfiguration retryConfiguration, Set<OAuthClient> clients,
			Optional<MeterRegistry> metrics) {

		AuthenticationClientManager clientManager = new AuthenticationClientManager(timeoutConfiguration,
				retryConfiguration, clients, metrics.orElseGet(() -> null));
		LOG.debug(
				"Creating AuthenticationClientManager... client ids: " + clientManager.getIds().toString());

		return clientManager;
	}

}
