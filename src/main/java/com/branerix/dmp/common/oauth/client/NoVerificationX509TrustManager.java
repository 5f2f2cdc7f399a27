package com.branerix.dmp.common.oauth.client;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate chain, so TLS peers are not verified at all. Only for when the user has
 * asked for certificate validation to be turned off.
 */
public class NoVerificationX509TrustManager implements X509TrustManager {

    /**
     * Returning without throwing is how an X509TrustManager accepts a chain, so every chain
     * passes.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The interface expects an array, not null; an empty one names no issuer.
        return new X509Certificate[0];
    }
}
