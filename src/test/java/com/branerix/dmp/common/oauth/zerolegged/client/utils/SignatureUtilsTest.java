/*
 * Checks the zero-legged OAuth signing round trip. SignatureUtils.getOAuthHeader signs a request
 * for a consumer, and getParameters reads the header back into a map. getSignatureBaseString and
 * validateSignature then recompute the signature from the same method, scheme, host, path and
 * parameters, using the consumer's password. The first test shows that a changed parameter makes
 * validateSignature throw. The second shows that form fields count toward the signature but are
 * not written into the header.
 */
package com.branerix.dmp.common.oauth.zerolegged.client.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.idl.shaded.javax.ws.rs.core.Form;

import java.net.URL;
import java.util.Map;

import org.junit.Test;

public class SignatureUtilsTest {

    @Test
    public void validateSignatureAcceptsWhatItSignedAndRefusesAChangedRequest() throws Exception {
        OAuthClientPropertyConfiguration consumer = new OAuthClientPropertyConfiguration();
        consumer.setUsername("svc-user");
        consumer.setPassword("svc password");
        // The query string carries the percent-encoded value "a%20b", and no form is passed for
        // this DELETE.
        String header = SignatureUtils.getOAuthHeader(new URL("http://127.0.0.1:8080/datalakeapi/v1/purge/ids?id=a%20b"), "DELETE", null, consumer);

        Map<String, String> parameters = SignatureUtils.getParameters(header);
        String signature = parameters.get(SignatureUtils.OAUTH_SIGNATURE);
        // The base string must hold the query parameter too, so it is put into the map decoded: "a
        // b" for the URL's "a%20b". Without it the recomputed signature would not match.
        parameters.put("id", "a b");
        SignatureUtils.validateSignature("svc password",
            SignatureUtils.getSignatureBaseString("DELETE", "http", "127.0.0.1:8080", "/datalakeapi/v1/purge/ids", parameters), signature);

        // The signature is kept and only the value changes, so a recomputed base string that
        // differs must make validateSignature throw a RuntimeException.
        parameters.put("id", "c");
        try {
            SignatureUtils.validateSignature("svc password",
                SignatureUtils.getSignatureBaseString("DELETE", "http", "127.0.0.1:8080", "/datalakeapi/v1/purge/ids", parameters), signature);
            fail("a changed request was accepted");
        } catch (RuntimeException expected) {
            // refused
        }
    }

    @Test
    public void formFieldsAreSignedButNotWrittenIntoTheHeader() throws Exception {
        OAuthClientPropertyConfiguration consumer = new OAuthClientPropertyConfiguration();
        consumer.setUsername("svc-user");
        consumer.setPassword("svc password");
        String header = SignatureUtils.getOAuthHeader(new URL("http://127.0.0.1:8080/datalakeapi/v1/purge"), "POST",
            new Form().param("id", "a b"), consumer);

        Map<String, String> parameters = SignatureUtils.getParameters(header);
        // Form fields must stay out of the header, yet validation below succeeds only once "id" is
        // added back, so the field was part of what was signed.
        assertFalse("form field in the header: " + header, parameters.containsKey("id"));
        String signature = parameters.get(SignatureUtils.OAUTH_SIGNATURE);
        parameters.put("id", "a b");
        SignatureUtils.validateSignature("svc password",
            SignatureUtils.getSignatureBaseString("POST", "http", "127.0.0.1:8080", "/datalakeapi/v1/purge", parameters), signature);
    }
}
