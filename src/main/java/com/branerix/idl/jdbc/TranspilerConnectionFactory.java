/*
 * Chooses and builds the statement and metadata clients behind each TranspilerConnection. create
 * walks an ordered list of StatementClientFactory objects and uses the first whose supported check
 * accepts: the dummy factory when the setting transpiler.implementation is "dummy", otherwise the
 * authenticated factory, which accepts when that setting is absent or "authenticated". The
 * authenticated factory assembles a QueryClientConfiguration from settings, JVM system properties
 * and connection properties. It then asks an ordered list of TokenSupplierFactory objects for the
 * first that accepts and wraps that token supplier in a single TokenAuthenticatingClient shared by
 * both returned clients. The Ion Api token factory accepts every input, so it has to stay last for
 * the others to be reachable.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.datalake.client.ResourceFinder;
import com.branerix.dmp.common.datalake.client.Settings;
import com.branerix.dmp.common.oauth.client.AuthenticationClientManager;
import com.branerix.dmp.common.oauth.client.NoAuthenticationClient;
import com.branerix.dmp.common.oauth.client.OAuthClientPropertyConfiguration;
import com.branerix.dmp.common.oauth.zerolegged.client.OAuthZeroleggedClient;
import com.branerix.dmp.common.oauth2.client.utils.OAuth2Client;
import com.branerix.dmp.common.query.client.AuthorizationToken;
import com.branerix.dmp.common.query.client.AuthorizationTokenSupplier;
import com.branerix.dmp.common.query.client.DeviceTokenAuthorizationTokenSupplier;
import com.branerix.dmp.common.query.client.DummyMetadataClient;
import com.branerix.dmp.common.query.client.DummyStatementClient;
import com.branerix.dmp.common.query.client.FixedAuthorizationTokenSupplier;
import com.branerix.dmp.common.query.client.IonApiAuthorizationTokenSupplier;
import com.branerix.dmp.common.query.client.MetadataClient;
import com.branerix.dmp.common.query.client.QueryClientConfiguration;
import com.branerix.dmp.common.query.client.StatementClient;
import com.branerix.dmp.common.query.client.StringTool;
import com.branerix.dmp.common.query.client.StsAssumeRoleTokenSupplier;
import com.branerix.dmp.common.query.client.TokenAuthenticatingClient;
import com.branerix.dmp.common.query.client.TokenAuthenticationMetadataClient;
import com.branerix.dmp.common.query.client.TokenAuthenticationStatementClient;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.branerix.idl.shaded.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranspilerConnectionFactory implements ConnectionFactory {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Order matters: create takes the first factory that accepts, so earlier entries win when
     * several would match.
     */
    private final List<StatementClientFactory> queryClientFactories = new ArrayList<>();
    private Settings settings;

    public TranspilerConnectionFactory(VersionInfo version, Settings settings, Driver.Beans beans) {
        this.settings = Objects.requireNonNull(settings);

        Objects.requireNonNull(beans, "beans is null");
        ExceptionFactory exceptionFactory = beans.get(ExceptionFactory.class);
        ObjectMapper objectMapper = beans.get(ObjectMapper.class);

        // Tried in this order by AuthenticatedQueryClientFactory; the Ion Api factory accepts
        // everything, so any factory placed after it would never be chosen.
        final List<TokenSupplierFactory> tokenSupplierFactories = Arrays.asList(
                new ConnectionBasedFixedTokenSupplierFactory(),
                new SettingsBasedFixedTokenSupplierFactory(settings),
                new StsAssumeRoleTokenSupplierFactory(),
                new DeviceTokenContractorTokenSupplierFactory(objectMapper),
                new IonApiAuthenticatedTokenSupplierFactory(exceptionFactory, settings));
        // The dummy factory comes first so that transpiler.implementation=dummy takes precedence
        // over the authenticated factory, which would otherwise also accept a missing setting.
        queryClientFactories.addAll(Arrays.asList(
                new DummyQueryClientFactory(), new AuthenticatedQueryClientFactory(
                        settings, version, tokenSupplierFactories)));
    }

    /**
     * Accepts a prepared factory list; null leaves the list empty, and with an empty list create
     * always throws the unsupported-URL RuntimeException. settings is left unset here.
     */
    TranspilerConnectionFactory(List<StatementClientFactory> queryClientFactories) {
        if (queryClientFactories != null) {
            this.queryClientFactories.addAll(queryClientFactories);
        }
    }

    /**
     * Same as the list constructor, but also supplies the Settings passed to each factory's
     * supported check.
     */
    TranspilerConnectionFactory(List<StatementClientFactory> queryClientFactories, Settings settings) {
        this(queryClientFactories);
        this.settings = settings;
    }

    @Override
    public AbstractConnection create(Driver driver, ConnectionProperties connectionProperties) {
        log.debug("Creating {} instance for {}",
                TranspilerConnection.class.getSimpleName(),
                connectionProperties);

        // The first accepting factory builds the clients; if none accepts, a RuntimeException
        // naming the connection properties is thrown before any client is created.
        ClientWrapper clientWrapper = queryClientFactories.stream()
                .filter(factory -> factory.supported(this.settings, connectionProperties))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Unsupported connection URL/properties: " + connectionProperties))
                .create(driver, connectionProperties);
        StatementClient queryClient = clientWrapper.getQueryClient();
        MetadataClient metadataClient = clientWrapper.getMetadataClient();

        log.debug("Using statement client {}", queryClient);
        return new TranspilerConnection(driver, connectionProperties, queryClient, metadataClient);
    }

    interface StatementClientFactory {

        /**
         * Decides from settings and connection properties whether this factory should build the
         * clients; create relies on the first true answer.
         */
        boolean supported(Settings settings, ConnectionProperties connectionProperties);

        ClientWrapper create(Driver driver, ConnectionProperties connectionProperties);
    }

    interface TokenSupplierFactory {

        /**
         * Decides whether this factory can supply tokens for the connection; the first that
         * accepts is the only one whose create is called.
         */
        boolean supported(Settings settings, ConnectionProperties connectionProperties);

        AuthorizationTokenSupplier create(QueryClientConfiguration queryClientConfig, AuthenticationClientManager authenticationClientManager,
                                          ConnectionProperties connectionProperties);
    }

    /*
     * "Dummy"-related classes.
     */

    static class DummyQueryClientFactory implements StatementClientFactory {

        @Override
        public boolean supported(Settings settings, ConnectionProperties connectionProperties) {
            // Matches only the exact value "dummy"; an absent setting maps to null and does not
            // match.
            return "dummy".equals(settings.getOptionalValue(
                    "transpiler.implementation").orElse(null));
        }

        @Override
        public ClientWrapper create(
                Driver driver, ConnectionProperties connectionProperties) {

            // The retry, inactivity-check and throttling properties are read into this
            // configuration, but the returned dummy clients are built without it.
            QueryClientConfiguration queryClientConfig = new QueryClientConfiguration();

            connectionProperties.getOptionalProperty(ConnectionProperty.CHUNK_PULLER_CONSECUTIVE_RETRIES,
                    Integer.class).ifPresent(queryClientConfig::setChunkPullerConsecutiveRetries);

            connectionProperties.getOptionalProperty(ConnectionProperty.SUPERVISOR_ALLOWED_CONSECUTIVE_INACTIVITY_CHECK_FAILURES,
                    Integer.class).ifPresent(queryClientConfig::setSupervisorAllowedConsecutiveInactivityCheckFailures);

            connectionProperties.getOptionalProperty(ConnectionProperty.SUPERVISOR_INACTIVITY_CHECK_INTERVAL,
                    Integer.class).ifPresent(queryClientConfig::setSupervisorInactivityCheckInterval);

            connectionProperties.getOptionalProperty(ConnectionProperty.REQUEST_THROTTLING,
                    Boolean.class).ifPresent(queryClientConfig::setThrottleRequest);

            // The dummy clients are built without the configuration above or any token supplier.
            return new ClientWrapper(new DummyStatementClient(), new DummyMetadataClient());
        }
    }

    /*
     * Authentication-related classes.
     */

    static class AuthenticatedQueryClientFactory implements StatementClientFactory {

        private final Logger log = LoggerFactory.getLogger(getClass());
        private final Settings settings;
        private final VersionInfo version;
        private final List<TokenSupplierFactory> tokenFactories = new ArrayList<>();
        private QueryClientConfiguration queryClientConfiguration;

        AuthenticatedQueryClientFactory(Settings settings, VersionInfo version, List<TokenSupplierFactory> tokenFactories) {
            this.settings = Objects.requireNonNull(settings);
            this.version = Objects.requireNonNull(version);
            if (tokenFactories == null || tokenFactories.isEmpty()) {
                throw new IllegalArgumentException("At least one TokenSupplierFactory is required");
            }
            this.tokenFactories.addAll(tokenFactories);
        }

        @Override
        public boolean supported(Settings settings, ConnectionProperties connectionProperties) {
            // The default "authenticated" makes this factory accept when transpiler.implementation
            // is not set at all; any value other than "authenticated" rejects.
            return "authenticated".equals(
                    settings.getOptionalValue("transpiler.implementation", "authenticated"));
        }

        @Override
        public ClientWrapper create(Driver driver, ConnectionProperties connectionProperties) {

            // Unknown keys under the transpiler settings are ignored instead of failing the
            // conversion, so extra settings entries do not stop a connection from being built.
            ObjectMapper om = new ObjectMapper();

            om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // An absent transpiler map converts to a configuration holding only its defaults.
            final QueryClientConfiguration queryClientConfig = om.convertValue(settings
                    .getOptionalMap("transpiler", Collections.emptyMap()), QueryClientConfiguration.class);

            // The three authentication client beans are gathered into a set, so a bean returned
            // more than once counts only once.
            final AuthenticationClientManager transpilerClientManager = AuthenticationClientManagerFactory.create(
                    new HashSet<>(Arrays.asList(
                            driver.getBeans().get(NoAuthenticationClient.class),
                            driver.getBeans().get(OAuthZeroleggedClient.class),
                            driver.getBeans().get(OAuth2Client.class)
                    )), connectionProperties);

            // User-agent details from system properties are added only when java.version is
            // present; each call appends a name/version pair in the order shown.
            if (System.getProperty("java.version") != null) {
                queryClientConfig.appendToUserAgent(System.getProperty("os.name"), System.getProperty("os.version"));
                queryClientConfig.appendToUserAgent("Java", System.getProperty("java.version"));
                queryClientConfig.appendToUserAgent(System.getProperty("java.vm.name"),
                        System.getProperty("java.vm.version"));
                queryClientConfig.appendToUserAgent("vendor", System.getProperty("java.vendor"));
            }

            // Maps token supplier and client classes to OAuth client identifiers in the
            // configuration; TokenAuthenticatingClient, built below with this configuration,
            // receives these mappings.
            queryClientConfig.addOauthClientIdMapping(
                    DeviceTokenAuthorizationTokenSupplier.class, "no_authentication");
            queryClientConfig.addOauthClientIdMapping(
                    IonApiAuthorizationTokenSupplier.class, "oauth2");
            queryClientConfig.addOauthClientIdMapping(
                    TokenAuthenticatingClient.class, "no_authentication");

            // Throttling is switched on by default here; the REQUEST_THROTTLING property read
            // further down runs later and can turn it off, so that read must stay after this line.
            queryClientConfig.setThrottleRequest(true);

            // Called after the appends, with the driver's name and version rather than JVM
            // details.
            queryClientConfig.prependToUserAgent(version.getName(), version.getDriverVersion());

            connectionProperties.getOptionalProperty(ConnectionProperty.TRANSPILER_PATH_PREFIX)
                    .ifPresent(queryClientConfig::setPathPrefix);

            //Set locale search list
            connectionProperties.getOptionalProperty(
                    ConnectionProperty.LOCALE_SEARCH_LIST).ifPresent(queryClientConfig::setAcceptLanguage);

            connectionProperties.getOptionalProperty(
                    ConnectionProperty.TOKEN_REQUEST_PATH).ifPresent(queryClientConfig::setTokenRequestPath);

            // Optional tuning properties overwrite configuration values only when present; absent
            // properties keep whatever the settings map or defaults supplied.
            connectionProperties.getOptionalProperty(
                    ConnectionProperty.CHUNK_PULLER_CONSECUTIVE_RETRIES,
                    Integer.class).ifPresent(queryClientConfig::setChunkPullerConsecutiveRetries);

            connectionProperties.getOptionalProperty(
                    ConnectionProperty.SUPERVISOR_ALLOWED_CONSECUTIVE_INACTIVITY_CHECK_FAILURES,
                    Integer.class).ifPresent(queryClientConfig::setSupervisorAllowedConsecutiveInactivityCheckFailures);

            connectionProperties.getOptionalProperty(ConnectionProperty.SUPERVISOR_INACTIVITY_CHECK_INTERVAL,
                    Integer.class).ifPresent(queryClientConfig::setSupervisorInactivityCheckInterval);

            connectionProperties.getOptionalProperty(
                    ConnectionProperty.QUERY_EXECUTOR)
                    .ifPresent(queryClientConfig::setQueryExecutor);

            connectionProperties.getOptionalProperty(ConnectionProperty.REQUEST_THROTTLING, Boolean.class)
                    .ifPresent(queryClientConfig::setThrottleRequest);

            // Picks the first token factory that accepts; since the Ion Api factory accepts
            // everything, the RuntimeException here is thrown only if the list lacks it.
            AuthorizationTokenSupplier tokenSupplier =
            tokenFactories.stream()
                    .filter(f -> f.supported(this.settings, connectionProperties))
                    .findFirst().orElseThrow(() -> new RuntimeException("No available authentication provider for connection URL/properties: " + connectionProperties))
                    .create(queryClientConfig, transpilerClientManager, connectionProperties);

            log.debug("Using token supplier {}", tokenSupplier);
            // One authenticating client backs both the statement and the metadata client, so they
            // share the same token supplier and client manager.
            final TokenAuthenticatingClient tokenAuth =
                    new TokenAuthenticatingClient(queryClientConfig, transpilerClientManager, tokenSupplier);
            // Overwritten on every create, so it always reflects the most recent connection built
            // by this factory; it stays null until create first runs.
            queryClientConfiguration = queryClientConfig;
            return new ClientWrapper(
                    new TokenAuthenticationStatementClient(queryClientConfig, tokenAuth),
                    new TokenAuthenticationMetadataClient(queryClientConfig, tokenAuth));
        }

        public QueryClientConfiguration getLastQueryClientConfiguration() {
            return queryClientConfiguration;
        }
    }

    static class SettingsBasedFixedTokenSupplierFactory implements TokenSupplierFactory {

        private final Settings settings;

        SettingsBasedFixedTokenSupplierFactory(Settings settings) {
            this.settings = Objects.requireNonNull(settings);
        }

        @Override
        public boolean supported(Settings settings,
                                 ConnectionProperties connectionProperties) {
            // Reads from the Settings argument passed in, not from the field; both the token and
            // the base URL must contain text for this factory to apply.
            String authToken = settings.getOptionalValue("transpiler.token", null);
            String transpilerBaseUrl = settings.getOptionalValue("transpiler.baseUrl", null);
            return StringTool.hasText(authToken) && StringTool.hasText(transpilerBaseUrl);
        }

        @Override
        public AuthorizationTokenSupplier create(QueryClientConfiguration queryClientConfig,
                                                 AuthenticationClientManager authenticationClientManager,
                                                 ConnectionProperties connectionProperties) {
            // Reads the same two values from the field captured at construction rather than from
            // any Settings passed to supported.
            String authToken = settings.getOptionalValue("transpiler.token", null);
            String transpilerBaseUrl = settings.getOptionalValue("transpiler.baseUrl", null);

            return new FixedAuthorizationTokenSupplier(new AuthorizationToken(authToken, transpilerBaseUrl));
        }
    }

    static class ConnectionBasedFixedTokenSupplierFactory implements TokenSupplierFactory {

        private final Logger log = LoggerFactory.getLogger(getClass());

        @Override
        public boolean supported(Settings settings,
                                 ConnectionProperties connectionProperties) {
            // Applies only when the auth property is exactly "none" and the connection string
            // provides a URI.
            return "none".equals(connectionProperties.getProperty(ConnectionProperty.AUTH))
                    && connectionProperties.getUri().isPresent();
        }

        @Override
        public AuthorizationTokenSupplier create(QueryClientConfiguration queryClientConfig,
                                                 AuthenticationClientManager authenticationClientManager,
                                                 ConnectionProperties connectionProperties) {
            // supported already required a URI, so the IllegalStateException is reached only when
            // create is called without that check.
            String baseUrl = connectionProperties.getUri()
                    .orElseThrow(() -> new IllegalStateException("Connection string requires a host name"))
                    .toString();
            // Without a TOKEN property a fixed placeholder token is sent.
            String token = connectionProperties.getOptionalProperty(ConnectionProperty.TOKEN)
                    .orElse("bogus-auth-token");
            if ("none".equals(connectionProperties.getProperty(ConnectionProperty.TLS))) {
                baseUrl = baseUrl.replaceFirst("https", "http");
            }
            log.info("Using fixed token supplier with base URL {}", baseUrl);
            // Tenant and user values are sent as extra headers on every request made with this
            // configuration.
            connectionProperties.getOptionalProperty(ConnectionProperty.TENANT)
                    .ifPresent(tenant -> queryClientConfig.getExtraHeaders().put("X-TenantId", tenant));
            connectionProperties.getOptionalProperty(ConnectionProperty.USER)
                    .ifPresent(user -> queryClientConfig.getExtraHeaders().put("X-PrincipalId", user));
            return new FixedAuthorizationTokenSupplier(new AuthorizationToken(token, baseUrl));
        }
    }

    static class StsAssumeRoleTokenSupplierFactory implements TokenSupplierFactory {

        @Override
        public boolean supported(Settings settings,
                                 ConnectionProperties connectionProperties) {
            // if there is no connection string or if the ASSUME_ROLE property isn't there, we fail
            return connectionProperties.getUri().isPresent() && connectionProperties.getOptionalProperty(ConnectionProperty.ASSUME_ROLE).isPresent();
        }

        @Override
        public AuthorizationTokenSupplier create(QueryClientConfiguration queryClientConfig,
                                                 AuthenticationClientManager authenticationClientManager,
                                                 ConnectionProperties connectionProperties) {
            // Builds a comma-separated list of the keys ASSUME_ROLE also requires that are
            // missing, e.g. two missing keys a and b give "a, b"; an empty string means all are
            // present.
            String missingProperties = ConnectionProperty.ASSUME_ROLE.getAlsoRequires().stream()
                    .filter(p -> !connectionProperties.hasProperty(p))
                    .map(ConnectionProperty::getKey)
                    .collect(Collectors.joining(", "));
            if (StringTool.hasText(missingProperties)) {
                throw new IllegalArgumentException(
                        "Missing one or more properties required with "
                                + ConnectionProperty.ASSUME_ROLE.getKey()
                                + ": " + missingProperties
                );
            }
            // getUri().get() cannot fail here because supported already required a URI; the region
            // is passed on as an Optional, so it may be absent.
            return new StsAssumeRoleTokenSupplier(
                    connectionProperties.getUri().get(),
                    connectionProperties.getOptionalProperty(ConnectionProperty.ASSUME_ROLE_REGION),
                    connectionProperties.getProperty(ConnectionProperty.ASSUME_ROLE),
                    connectionProperties.getTenantId(),
                    connectionProperties.getUser()
            );
        }

    }

    /**
     * Ion Api Authenticated Provider
     *
     * Valid for all connection properties
     * Must be the last provider so other properties can supply the endpoint
     */
    static class IonApiAuthenticatedTokenSupplierFactory implements TokenSupplierFactory {

        private final Logger log = LoggerFactory.getLogger(getClass());
        private final ExceptionFactory exceptionFactory;
        private final Settings settings;

        IonApiAuthenticatedTokenSupplierFactory(ExceptionFactory exceptionFactory, Settings settings) {
            this.exceptionFactory = Objects.requireNonNull(exceptionFactory);
            this.settings = Objects.requireNonNull(settings);
        }

        @Override
        public boolean supported(Settings settings,
                                 ConnectionProperties connectionProperties) {
            // Accepts every connection, which makes this the fallback token source.
            return true;
        }

        @Override
        public AuthorizationTokenSupplier create(QueryClientConfiguration queryClientConfig,
                                                 AuthenticationClientManager ionApiClient,
                                                 ConnectionProperties connectionProperties) {
            // The file name is read before the try block so both error paths can report it.
            String ionApiFileName = settings.getOptionalValue("transpiler.ionApiFileName", "Infor Compass JDBC Driver.ionapi");

            try {
                // Credentials given inline in the connection properties take precedence; the named
                // resource file is read only when they are absent.
                String ionApiJson = connectionProperties
                        .getOptionalProperty(ConnectionProperty.ION_API_CREDENTIALS)
                        .orElse(null);
                if (ionApiJson == null) {
                    log.debug("Reading ION API credentials from {}", ionApiFileName);
                    ResourceFinder resourceFinder = new ResourceFinder();
                    // Reads the whole resource as UTF-8 text; a missing or unreadable resource
                    // ends up in one of the catch blocks below.
                    ionApiJson = IOUtils.toString(resourceFinder.apply(ionApiFileName), "UTF-8");
                } else {
                    log.debug("Using ION API credentials from connection properties");
                }

                return new IonApiAuthorizationTokenSupplier(
                        queryClientConfig,
                        ionApiClient,
                        new OAuthClientPropertyConfiguration(ionApiJson));
            } catch (IllegalStateException e) {
                log.error("", e);
                throw exceptionFactory.generic("JDBC", 100, null, ionApiFileName);
            } catch (IOException | RuntimeException e) {
                log.error("", e);
                // All other IO and runtime failures map to error code 101 with the file name,
                // after the stack trace is logged.
                throw exceptionFactory.generic("JDBC", 101, null, ionApiFileName);
            }
        }
    }
}
