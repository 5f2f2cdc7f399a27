// Stand-in for the GRID gateway's OAuth 1.0a check of the data lake service's signed requests
// (HMAC-SHA256, consumer key and secret only, RFC 5849 signature base string).
package com.branerix.stubs.datalake;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class OAuth1Check {

    private static final long TIMESTAMP_WINDOW_SECONDS = 300;

    private OAuth1Check() {
    }

    /**
     * Returns null when the request is signed by the consumer with the key and secret, else why not.
     * The query parameters are the form-decoded ones of the request line.
     */
    static String refusal(String method, String hostHeader, String rawPath, Map<String, List<String>> query,
                          String authorization, String consumerKey, String consumerSecret) {
        // Only the exact-case scheme name OAuth is accepted here, though HTTP authentication
        // scheme names are case-insensitive.
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            return "OAuth authorization required";
        }
        Map<String, String> oauth = new HashMap<>();
        for (String pair : authorization.substring("OAuth ".length()).split(",")) {
            String[] nameAndValue = pair.trim().split("=", 2);
            if (nameAndValue.length != 2 || !nameAndValue[1].matches("\".*\"")) {
                return "malformed OAuth parameter: " + pair;
            }
            oauth.put(decode(nameAndValue[0]), decode(nameAndValue[1].substring(1, nameAndValue[1].length() - 1)));
        }
        if (!consumerKey.equals(oauth.get("oauth_consumer_key"))) {
            return "unknown consumer key";
        }
        if (!"HMAC-SHA256".equals(oauth.get("oauth_signature_method"))) {
            return "unsupported signature method " + oauth.get("oauth_signature_method");
        }
        try {
            if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(oauth.get("oauth_timestamp"))) > TIMESTAMP_WINDOW_SECONDS) {
                return "stale timestamp";
            }
        } catch (NumberFormatException exc) {
            return "bad timestamp";
        }

        // The TreeSet keeps only one copy of a repeated name=value pair, where RFC 5849 lists
        // every pair. A realm parameter is signed, though RFC 5849 leaves it out, and form-body
        // parameters never join.
        TreeMap<String, TreeSet<String>> parameters = new TreeMap<>();
        query.forEach((name, values) -> values.forEach(value -> add(parameters, name, value)));
        oauth.forEach((name, value) -> {
            if (!"oauth_signature".equals(name)) {
                add(parameters, name, value);
            }
        });
        StringBuilder normalized = new StringBuilder();
        parameters.forEach((name, values) -> values.forEach(value ->
            normalized.append(normalized.length() == 0 ? "" : "&").append(name).append('=').append(value)));
        String base = method.toUpperCase() + "&" + encode("http://" + hostHeader.toLowerCase() + rawPath) + "&" + encode(normalized.toString());

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = Base64.getEncoder().encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            String sent = oauth.get("oauth_signature");
            return sent != null && MessageDigest.isEqual(expected, sent.getBytes(StandardCharsets.US_ASCII)) ? null : "signature mismatch";
        } catch (GeneralSecurityException exc) {
            throw new IllegalStateException(exc);
        }
    }

    private static void add(TreeMap<String, TreeSet<String>> parameters, String name, String value) {
        parameters.computeIfAbsent(encode(name), n -> new TreeSet<>()).add(encode(value));
    }

    /** RFC 3986 percent-encoding: only unreserved characters stay as they are. */
    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException exc) {
            throw new IllegalStateException(exc);
        }
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException exc) {
            throw new IllegalStateException(exc);
        }
    }
}
