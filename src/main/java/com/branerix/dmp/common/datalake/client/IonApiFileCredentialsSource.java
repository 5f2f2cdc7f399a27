/*
 * Builds an OAuth configuration once, at construction, from a JSON credentials file opened through
 * the supplied loader. The same text is handed whole to OAuthClientPropertyConfiguration and also
 * parsed with JSONObject to derive the base URL. setFileName later does not reload anything, so
 * getConfiguration keeps returning what init built.
 */
package com.branerix.dmp.common.datalake.client;

import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.idl.shaded.org.apache.commons.io.IOUtils;
import com.branerix.idl.shaded.org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Function;

/**
 * Pulls client credentials from an ION API credential file and builds a base URL from the <code>iu</code> value in the file.
 * <p>
 * The base URL is the <code>iu</code> value with a literal <code>/{tenantId}/</code> appended,
 * which serves as the <code>{tenantId}</code> URI template.
 */
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IonApiFileCredentialsSource implements CredentialsSource {

    private static final Logger LOG = LoggerFactory.getLogger(IonApiFileCredentialsSource.class);

    private Function<String, InputStream> resourceLoader;

    private String fileName;

    private ApiOAuthConfiguration oauth;

    public IonApiFileCredentialsSource(Function<String, InputStream> resourceLoader, String fileName) {
        this.resourceLoader = resourceLoader;
        this.fileName = fileName;
        init();
    }

    private void init() {
        LOG.info("Building configuration from ION API credentials file {}", fileName);

        // Try-with-resources closes whatever stream the loader returned. Exceptions thrown by the
        // loader itself, such as ResourceFinder's IllegalStateException for a missing name, leave
        // the constructor unchanged.
        try (InputStream stream = resourceLoader.apply(fileName)) {
            String contents = IOUtils.toString(stream, "UTF-8");
            OAuthClientPropertyConfiguration oauthConfig = new OAuthClientPropertyConfiguration(contents);

            JSONObject json = new JSONObject(contents);
            String baseUrl = json.getString("iu") + "/{tenantId}/";
            LOG.debug("Deriving base URL from ION API credentials file: {}", baseUrl);
            oauth = new ApiOAuthConfiguration(oauthConfig, baseUrl);
        } catch (IOException exc) {
            LOG.error("Unable to read credentials file", exc);
            // The exception is wrapped as unchecked so that the constructor declares no checked
            // exception.
            throw new UncheckedIOException(exc);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public ApiOAuthConfiguration getConfiguration() {
        return oauth;
    }

}
