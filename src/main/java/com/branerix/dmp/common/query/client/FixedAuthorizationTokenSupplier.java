/*
 * Supplies the same non-null authorization token on every call, ignoring the marker and the
 * credentials context.
 */
package com.branerix.dmp.common.query.client;

import java.util.Objects;

import org.slf4j.Marker;

/**
 * Authentication client implementation that always supplies a fixed authentication token
 */
public class FixedAuthorizationTokenSupplier implements AuthorizationTokenSupplier {

    /**
     * Set once from the constructor, which rejects null.
     */
    private AuthorizationToken token;

    public FixedAuthorizationTokenSupplier(AuthorizationToken token) {
        this.token = Objects.requireNonNull(token);
    }

    @Override
    public AuthorizationToken get(Marker marker, CredentialsContext context) {
        return token;
    }

}
