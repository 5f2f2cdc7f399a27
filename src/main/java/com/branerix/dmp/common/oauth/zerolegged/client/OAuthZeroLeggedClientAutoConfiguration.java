/*
 * Supplies an OAuthZeroleggedClient to the Spring context, built from the context's SSLContext and
 * HostnameVerifier beans, and only when no other bean of that type is already defined, so an
 * application can replace it by declaring its own.
 */
package com.branerix.dmp.common.oauth.zerolegged.client;

import com.branerix.idl.shaded.org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import com.branerix.idl.shaded.org.springframework.context.annotation.Bean;
import com.branerix.idl.shaded.org.springframework.context.annotation.Configuration;

import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Configuration
public class OAuthZeroLeggedClientAutoConfiguration {

	private static final Logger LOG = LoggerFactory.getLogger(OAuthZeroLeggedClientAutoConfiguration.class);

	// -------------------------------------------------
	//        BEAN: OAuthZeroleggedClient
	// -------------------------------------------------

	@Bean
	@ConditionalOnMissingBean(OAuthZeroleggedClient.class)
	public OAuthZeroleggedClient getOAuthZeroleggedClient(
		SSLContext sslContext,
		HostnameVerifier hostnameVerifier
	) {
		OAuthZeroleggedClient oAuthZeroleggedClient = new OAuthZeroleggedClient(sslContext, hostnameVerifier);
		// The ids logged here are the ones the client reports through getIds.
		LOG.debug("Creating OAuthZeroleggedClient... client ids: " + Arrays.toString(oAuthZeroleggedClient.getIds()));
		return oAuthZeroleggedClient;
	}
}
