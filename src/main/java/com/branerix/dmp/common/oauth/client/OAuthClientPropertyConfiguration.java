package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.org.json.JSONObject;

/**
 * The credentials and end points an OAuth client signs in with. They are either set one by one, or
 * read from the JSON of an ION API credentials (.ionapi) file: "ti" the tenant, "ci" and "cs" the
 * client id and secret, "iu" the ION API base URL, "pu" and "ot" the token end point, and "saak"
 * and "sask" the service account's key and secret, used as user name and password.
 */
public class OAuthClientPropertyConfiguration {

    private static final String PASSWORD_GRANT = "password";

    private String username;
    private String password;
    private String clientId;
    private String clientSecret;
    private String scope;
    /**
     * Defaults to the password grant, which fits the service account key and secret being read as
     * user name and password.
     */
    private String grantType = PASSWORD_GRANT;
    private String authorizationUrl;
    private String baseUrl;
    private String tenantId;

    /**
     * Every field starts null except the grant type; afterwards only user name and password can be
     * set.
     */
    public OAuthClientPropertyConfiguration() {
    }

    /**
     * @param ionApiJson the contents of an .ionapi file
     * @throws com.branerix.idl.shaded.org.json.JSONException if the text is not a JSON object
     */
    public OAuthClientPropertyConfiguration(String ionApiJson) {
        JSONObject json = new JSONObject(ionApiJson);
        // A null default makes an absent key come out null rather than as text, so callers test
        // for null.
        tenantId = json.optString("ti", null);
        clientId = json.optString("ci", null);
        clientSecret = json.optString("cs", null);
        baseUrl = json.optString("iu", null);
        String providerUrl = json.optString("pu", null);
        String tokenEndpoint = json.optString("ot", null);
        // Plain concatenation with no separator added: "pu" of "a/" and "ot" of "b" give "a/b". If
        // either key is missing, the URL stays null.
        if (providerUrl != null && tokenEndpoint != null) {
            authorizationUrl = providerUrl + tokenEndpoint;
        }
        // The service account's key and secret serve as the password grant's user name and
        // password.
        username = json.optString("saak", null);
        password = json.optString("sask", null);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * Secrets are left out, so the configuration can be logged.
     */
    @Override
    public String toString() {
        return String.format("OAuthClientPropertyConfiguration [tenantId=%s, clientId=%s, username=%s, baseUrl=%s, authorizationUrl=%s]",
                tenantId, clientId, username, baseUrl, authorizationUrl);
    }
}
