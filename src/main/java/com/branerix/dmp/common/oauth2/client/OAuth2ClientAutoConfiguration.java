/*
 * Registers an OAuth2Client bean built from the context's SSLContext and HostnameVerifier beans,
 * unless the context already holds an OAuth2Client, and logs the new client's ids at debug level.
 */
package com.branerix.dmp.common.oauth2.client;

import com.branerix.dmp.common.oauth2.client.utils.OAuth2Client;
import com.branerix.idl.shaded.org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import com.branerix.idl.shaded.org.springframework.context.annotation.Bean;
import com.branerix.idl.shaded.org.springframework.context.annotation.Configuration;

import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Configuration
public class OAuth2ClientAutoConfiguration {

  private static final Logger LOG = LoggerFactory.getLogger(OAuth2ClientAutoConfiguration.class);

  /**
   * Backs off whenever any OAuth2Client bean exists, so an application can supply its own; both
   * parameters must resolve as beans for this to run.
   */
  @Bean
  @ConditionalOnMissingBean(OAuth2Client.class)
  public OAuth2Client getOAuth2Client(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
    OAuth2Client oAuth2Client = new OAuth2Client(sslContext, hostnameVerifier);

    // Arrays.toString renders the ids as text such as "[oauth2]".
    LOG.debug("Creating OAuth2Client... client ids: " + Arrays.toString(oAuth2Client.getIds()));
    return oAuth2Client;
  }
}
