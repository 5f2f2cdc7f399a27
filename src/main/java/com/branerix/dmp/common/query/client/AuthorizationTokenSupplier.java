/*
 * Supplies an AuthorizationToken for a request context marker and a set of credentials.
 */
package com.branerix.dmp.common.query.client;

import org.slf4j.Marker;

@FunctionalInterface
public interface AuthorizationTokenSupplier {

  AuthorizationToken get(Marker requestContext, CredentialsContext credentialsContext);
}
