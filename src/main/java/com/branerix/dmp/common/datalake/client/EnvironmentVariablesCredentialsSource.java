/*
 * Builds an OAuth configuration once, at construction, from three environment variables named by
 * the prefix followed by Username, Password and BaseUrl, matched ignoring case. If any value is
 * null or empty, Validate throws out of the constructor, so a constructed instance always holds a
 * configuration. setPrefix afterwards changes only what getPrefix returns, not the configuration
 * already built.
 */
package com.branerix.dmp.common.datalake.client;

import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.idl.shaded.org.apache.commons.lang.Validate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls the OAuth username and password from environment variables using a prefix.
 * <p>
 * For example (<code>prefix = "App"</code>):
 * <pre>
 * {@code
 * "AppUsername"
 * "AppPassword"
 * "AppBaseUrl"
 * }
 * </pre>
 */
public final class EnvironmentVariablesCredentialsSource implements CredentialsSource {

    private static final Logger LOG = LoggerFactory.getLogger(EnvironmentVariablesCredentialsSource.class);
    
    private EnvironmentVariables environmentVariables;

    private String prefix;

    private ApiOAuthConfiguration oauth;

    /**
     * The token is replaced by the prefix in each template. These fields are static, so any change
     * to them is shared by every instance created afterwards.
     */
    static String templateToken = "{prefix}";
    static String usernameTemplate = templateToken + "Username";
    static String passwordTemplate = templateToken + "Password";
    static String baseUrlTemplate = templateToken + "BaseUrl";

    public EnvironmentVariablesCredentialsSource(EnvironmentVariables environmentVariables, String prefix) {
        this.environmentVariables = environmentVariables;
        this.prefix = prefix;
        // init reads both fields, so they must be assigned before this call.
        init();
    }

    private void init() {
        LOG.warn("Using OAuth username and password from the environment, with prefix {}", prefix);
        
        OAuthClientPropertyConfiguration oauthConfig = new OAuthClientPropertyConfiguration();

        // With prefix "App", the name becomes "AppUsername". That also matches a variable named
        // "APPUSERNAME".
        String user = environmentVariables.getCaseInsensitive(usernameTemplate.replace(templateToken, prefix));
        String password = environmentVariables.getCaseInsensitive(passwordTemplate.replace(templateToken, prefix));
        String baseUrl = environmentVariables.getCaseInsensitive(baseUrlTemplate.replace(templateToken, prefix));

        // The message repeats the substitution so that it names the exact variable that was looked
        // up.
        Validate.notEmpty(user, "Missing " + usernameTemplate.replace(templateToken, prefix) + " environment variable.");
        Validate.notEmpty(password, "Missing " + passwordTemplate.replace(templateToken, prefix) + " environment variable.");
        Validate.notEmpty(baseUrl, "Missing " + baseUrlTemplate.replace(templateToken, prefix) + " environment variable.");

        oauthConfig.setUsername(user);
        oauthConfig.setPassword(password);
        // The base URL is passed through as found, with no template appended.
        oauth = new ApiOAuthConfiguration(oauthConfig, baseUrl);
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
	public ApiOAuthConfiguration getConfiguration() {
        return oauth;
    }

}
