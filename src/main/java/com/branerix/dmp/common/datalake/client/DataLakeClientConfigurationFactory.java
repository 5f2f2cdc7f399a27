/*
 * Builds the OAuth configuration that each data lake Api uses, from credential settings. A
 * constructor fixes which credential set serves each Api, fills every set with defaults and then
 * overrides them from a YAML settings file read through the resource loader. Setters can still
 * replace the strategy and the sets afterwards. Each request for configurations runs
 * loadCredentials, which validates the sets the strategy needs, reads each one from environment
 * variables, an ionapi file or a YAML file, stamps the deployment-specific template style and
 * client id, and assigns a configuration to every Api. Setters, validation and loading all share
 * credentialsMap, not the individual fields.
 */
package com.branerix.dmp.common.datalake.client;

import com.branerix.dmp.common.datalake.client.service.RequestTemplate;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branerix.idl.shaded.org.apache.commons.lang.Validate;
import com.branerix.idl.shaded.org.springframework.boot.context.properties.ConfigurationProperties;
import com.branerix.idl.shaded.org.springframework.context.annotation.Configuration;
import com.branerix.idl.shaded.org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bind prefix equals KEY_PREFIX; values bound this way arrive through the public setters after
 * a constructor has already applied the settings file, so they replace file values and take effect
 * at the next loadCredentials.
 */
@Configuration
@ConfigurationProperties("datalake.client.oauth")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataLakeClientConfigurationFactory {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeClientConfigurationFactory.class);

    /**
     * Shared by every instance whose constructor does not supply a loader; it opens both the
     * settings file and the ionapi and YAML credential files.
     */
    private static final Function<String, InputStream> DEFAULT_RESOURCE_LOADER = new ResourceFinder();

    public static final String KEY_PREFIX = "datalake.client.oauth";

    /**
     * Never null: it starts empty and setRequests only clears and refills it, so callers holding
     * the returned map see later changes.
     */
    private Map<String, RequestTemplate> requests = new HashMap<>();

    /**
     * Must be final before loadSettings runs, because the settings file is opened through it;
     * constructors that accept a loader assign it just before that call.
     */
    private Function<String, InputStream> resourceLoader = DEFAULT_RESOURCE_LOADER;
    /**
     * Only read by the environment-variable credential source; the constructors that take one
     * replace this default before loading settings.
     */
    private EnvironmentVariables environmentVariables = new EnvironmentVariables();

    /** Credentials strategy */
    public enum CredentialsStrategy { SINGLE_SET, SEPARATED_SETS }

    /** Credentials type */
    public enum CredentialSet { DATA_LAKE_CORE, DATA_CATALOG, SINGLE_SET }

    /**
     * Restored by fillDefaults on every construction, so Data Lake Core and Data Catalog are
     * resolved separately unless the settings file or setStrategy says otherwise.
     */
    private static final CredentialsStrategy DEFAULT_CREDENTIALS_STRATEGY = CredentialsStrategy.SEPARATED_SETS;

    /**
     * Each CredentialSet gets its own prefix, ionapi name and YAML name; the constructors copy
     * these into lookup maps that fillDefaults reads.
     */
    private static final String DEFAULT_SINGLE_SET_ENVIRONMENT_VARIABLES_PREFIX = "InforDataLake";
    private static final String DEFAULT_SINGLE_SET_ION_API_FILENAME = "./Infor Compass JDBC Driver.ionapi";
    private static final String DEFAULT_SINGLE_SET_YAML_FILENAME = "./InforDataLakeCredentials.yaml";

    private static final String DEFAULT_DATA_LAKE_CORE_ENVIRONMENT_VARIABLES_PREFIX = "InforDataLakeCore";
    private static final String DEFAULT_DATA_LAKE_CORE_ION_API_FILENAME = "InforDataLakeCore.ionapi";
    private static final String DEFAULT_DATA_LAKE_CORE_YAML_FILENAME = "InforDataLakeCoreCredentials.yaml";

    private static final String DEFAULT_DATA_CATALOG_ENVIRONMENT_VARIABLES_PREFIX = "InforDataCatalog";
    private static final String DEFAULT_DATA_CATALOG_ION_API_FILENAME = "InforDataCatalog.ionapi";
    private static final String DEFAULT_DATA_CATALOG_YAML_FILENAME = "InforDataCatalogCredentials.yaml";

    /** Settings file name */
    private static final String DEFAULT_SETTINGS_FILE_NAME = "./InforCompass.yaml";
    /**
     * Passed to Settings together with resourceLoader; the default is relative, so it is resolved
     * in whatever way the loader resolves relative names.
     */
    private String settingsFileName = DEFAULT_SETTINGS_FILE_NAME;

    /**
     * getApiOAuthCredentials writes one of these two ids into every configuration, chosen only by
     * the set's deployment type and replacing whatever the credential source supplied.
     */
    private static final String DEFAULT_GRID_ATHENTICATION_CLIENT_ID = "oauth_zero_legged";
    private static final String DEFAULT_ION_API_ATHENTICATION_CLIENT_ID = "oauth2";

    /** Strategy keys */
    public String CREDENTIALS_KEY = "credentials";
    /**
     * Each key is joined under KEY_PREFIX and CREDENTIALS_KEY, e.g. makeKey gives
     * "datalake.client.oauth.credentials.strategy" for this one.
     */
    public String CREDENTIALS_STRATEGY_KEY = "strategy";
    /**
     * The three set keys double as the set names shown in validation messages, e.g. "dataCatalog".
     */
    public String CREDENTIALS_SINGLE_SET_KEY = "singleSet";
    public String CREDENTIALS_DATA_LAKE_CORE_KEY = "dataLakeCore";
    public String CREDENTIALS_DATA_CATALOG_KEY = "dataCatalog";

    /** Credential set keys */
    public String CREDENTIALS_SOURCE_TYPE_KEY = "sourceType";
    /**
     * Appended to a set key, e.g. "datalake.client.oauth.credentials.dataLakeCore.deploymentType".
     */
    public String CREDENTIALS_DEPLOYMENT_TYPE_KEY = "deploymentType";
    public String CREDENTIALS_ENVIRONMENT_VARIABLES_PREFIX_KEY = "environmentVariablesPrefix";
    public String CREDENTIALS_ION_API_FILE_NAME_KEY = "ionApiFileName";
    public String CREDENTIALS_YAML_FILE_NAME_KEY = "yamlFileName";

    /**
     * Filled by String.replace, which replaces every occurrence of a token, e.g. "Incompatible
     * source and deployment type for dataCatalog. ION_API_FILE source type can only be used with
     * ION_API."
     */
    private static String VALIDATION_MISS_CONFIGURATION_ERROR_MESSAGE_TEMPLATE = "Incompatible source and deployment type for {credentialSet}. {sourceType} source type can only be used with {deploymentType}.";
    private static String VALIDATION_EMPTY_FILENAME_ERROR_MESSAGE_TEMPLATE = "{fileName} must not be empty for {credentialSet}.";
    private static String VALIDATION_CREDENTIAL_SET_TOKEN = "{credentialSet}";
    private static String VALIDATION_SOURCE_TYPE_TOKEN = "{sourceType}";
    private static String VALIDATION_DEPLOYMENT_TYPE_TOKEN = "{deploymentType}";
    private static String VALIDATION_FILE_NAME_TOKEN = "{fileName}";

    /** Credentials strategy */
    private CredentialsStrategy strategy = DEFAULT_CREDENTIALS_STRATEGY;

    /**
     * One credential set: where its secrets come from and which deployment they target, plus a
     * location field for each source type so the source can be switched without losing the names.
     */
    public static final class Credentials {
        /** Source of credentials */
        public enum SourceType { ENVIRONMENT_VARIABLES, ION_API_FILE, YAML_FILE }

        /** Type of deployment */
        public enum DeploymentType {
            /** ION API deployment */
            ION_API,
            /** Grid deployment */
            GRID
        }

        /**
         * A fresh Credentials object is GRID with environment variables, which is the only
         * source-type pairing GRID has a default for in getDefaultSourceType.
         */
        private static final DeploymentType DEFAULT_DEPLOYMENT_TYPE = DeploymentType.GRID;
        private static final SourceType DEFAULT_GRID_SOURCE_TYPE = SourceType.ENVIRONMENT_VARIABLES;
        private static final SourceType DEFAULT_ION_API_SOURCE_TYPE = SourceType.ION_API_FILE;

        public SourceType sourceType = DEFAULT_GRID_SOURCE_TYPE;
        public DeploymentType deploymentType = DEFAULT_DEPLOYMENT_TYPE;
        /**
         * Left null here; fillDefaults and loadCredentialsSettings fill these only for the three
         * objects created by this factory, not for objects passed to the setters.
         */
        public String environmentVariablesPrefix = null;
        public String ionApiFileName = null;
        public String yamlFileName = null;

        /** convert to string */
        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{");
            stringBuilder.append("sourceType: ").append(this.sourceType.toString());
            stringBuilder.append(", deploymentType: ").append(this.deploymentType.toString());
            // Only the location that matches the source type is printed, e.g. "{sourceType:
            // ENVIRONMENT_VARIABLES, deploymentType: GRID, environmentVariablesPrefix:
            // InforDataLakeCore}".
            switch (this.sourceType) {
                case ENVIRONMENT_VARIABLES:
                    stringBuilder.append(", environmentVariablesPrefix: ").append(environmentVariablesPrefix);
                    break;
                case ION_API_FILE:
                    stringBuilder.append(", ionApiFileName: ").append(this.ionApiFileName);
                    break;
                case YAML_FILE:
                    stringBuilder.append(", yamlFileName: ").append(this.yamlFileName);
                    break;
                default:
                    break;
            }
            stringBuilder.append("}");
            return stringBuilder.toString();
        }

    }

    /** Substructs */
    private Credentials singleSet = new Credentials();
    /**
     * These are the same objects that the constructors put into credentialsMap, so edits through
     * the getters are seen by loading and validation.
     */
    private Credentials dataLakeCore = new Credentials();
    private Credentials dataCatalog = new Credentials();

    /** API mapping */
    private Map<Api, CredentialSet> apiMapping;

    /** Defaults */
    private Map<CredentialSet, String> defaultEnvironmentVariablePrefixes;
    private Map<CredentialSet, String> defaultIonApiFileNames;
    private Map<CredentialSet, String> defaultYamlFileNames;

    /* Credentials map */
    private Map<CredentialSet, Credentials> credentialsMap;

    /** Api OAuth configurations map */
    private Map<Api, ApiOAuthConfiguration> apiOAuthConfigurations;

    /// Constructors
    /**
     * Creates configuration factory.
     */
    public DataLakeClientConfigurationFactory() {
        // Every Api constant must appear here, because loadCredentials throws for any Api value
        // this map lacks; the same block is repeated in each full constructor.
        Map<Api, CredentialSet> map = new HashMap<>();
        map.put(Api.DESCRIBE, CredentialSet.DATA_CATALOG);
        map.put(Api.LIST, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.LIST_TABLES, CredentialSet.DATA_CATALOG);
        map.put(Api.PING, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.PING_DATACATALOG, CredentialSet.DATA_CATALOG);
        map.put(Api.STREAM, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.LOCALE_SELECTIONS, CredentialSet.DATA_CATALOG);
        map.put(Api.MARKCORRUPT, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.PURGEBYIDS, CredentialSet.DATA_LAKE_CORE);
        // Field initializers have already run at this point, so singleSet, dataLakeCore and
        // dataCatalog exist when credentialsMap is filled below.
        this.apiMapping = Collections.unmodifiableMap(map);

        Map<CredentialSet, String> defaults;

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_ENVIRONMENT_VARIABLES_PREFIX);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_ENVIRONMENT_VARIABLES_PREFIX);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_ENVIRONMENT_VARIABLES_PREFIX);
        this.defaultEnvironmentVariablePrefixes = Collections.unmodifiableMap(defaults);

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_ION_API_FILENAME);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_ION_API_FILENAME);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_ION_API_FILENAME);
        this.defaultIonApiFileNames = Collections.unmodifiableMap(defaults);

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_YAML_FILENAME);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_YAML_FILENAME);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_YAML_FILENAME);
        this.defaultYamlFileNames = Collections.unmodifiableMap(defaults);

        // Kept mutable, unlike the maps above, because the set setters replace entries in it.
        this.credentialsMap = new HashMap<>();
        this.credentialsMap.put(CredentialSet.SINGLE_SET, singleSet);
        this.credentialsMap.put(CredentialSet.DATA_LAKE_CORE, dataLakeCore);
        this.credentialsMap.put(CredentialSet.DATA_CATALOG, dataCatalog);

        this.apiOAuthConfigurations = new HashMap<>();

        // Must come after every map above, since fillDefaults and loadCredentialsSettings read the
        // defaults maps and credentialsMap.
        loadSettings();
    }

    /**
     * Creates configuration factory.
     * @param environmentVariables hold environment variables
     */
    public DataLakeClientConfigurationFactory(EnvironmentVariables environmentVariables) {
        Map<Api, CredentialSet> map = new HashMap<>();
        map.put(Api.DESCRIBE, CredentialSet.DATA_CATALOG);
        map.put(Api.LIST, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.LIST_TABLES, CredentialSet.DATA_CATALOG);
        map.put(Api.PING, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.PING_DATACATALOG, CredentialSet.DATA_CATALOG);
        map.put(Api.STREAM, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.LOCALE_SELECTIONS, CredentialSet.DATA_CATALOG);
        map.put(Api.MARKCORRUPT, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.PURGEBYIDS, CredentialSet.DATA_LAKE_CORE);
        this.apiMapping = Collections.unmodifiableMap(map);

        Map<CredentialSet, String> defaults;

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_ENVIRONMENT_VARIABLES_PREFIX);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_ENVIRONMENT_VARIABLES_PREFIX);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_ENVIRONMENT_VARIABLES_PREFIX);
        this.defaultEnvironmentVariablePrefixes = Collections.unmodifiableMap(defaults);

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_ION_API_FILENAME);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_ION_API_FILENAME);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_ION_API_FILENAME);
        this.defaultIonApiFileNames = Collections.unmodifiableMap(defaults);

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_YAML_FILENAME);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_YAML_FILENAME);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_YAML_FILENAME);
        this.defaultYamlFileNames = Collections.unmodifiableMap(defaults);

        this.credentialsMap = new HashMap<>();
        this.credentialsMap.put(CredentialSet.SINGLE_SET, singleSet);
        this.credentialsMap.put(CredentialSet.DATA_LAKE_CORE, dataLakeCore);
        this.credentialsMap.put(CredentialSet.DATA_CATALOG, dataCatalog);

        this.apiOAuthConfigurations = new HashMap<>();

        // Assigned before loadSettings so the provider is in place from construction on; the
        // settings file is still the default one opened with the default loader.
        this.environmentVariables = Objects.requireNonNull(environmentVariables);
        loadSettings();
    }

    /**
     * Creates configuration factory.
     * @param settingsFileName settings file name
     */
    public DataLakeClientConfigurationFactory(String settingsFileName) {
        Map<Api, CredentialSet> map = new HashMap<>();
        map.put(Api.DESCRIBE, CredentialSet.DATA_CATALOG);
        map.put(Api.LIST, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.LIST_TABLES, CredentialSet.DATA_CATALOG);
        map.put(Api.PING, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.PING_DATACATALOG, CredentialSet.DATA_CATALOG);
        map.put(Api.STREAM, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.LOCALE_SELECTIONS, CredentialSet.DATA_CATALOG);
        map.put(Api.MARKCORRUPT, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.PURGEBYIDS, CredentialSet.DATA_LAKE_CORE);
        this.apiMapping = Collections.unmodifiableMap(map);

        Map<CredentialSet, String> defaults;

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_ENVIRONMENT_VARIABLES_PREFIX);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_ENVIRONMENT_VARIABLES_PREFIX);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_ENVIRONMENT_VARIABLES_PREFIX);
        this.defaultEnvironmentVariablePrefixes = Collections.unmodifiableMap(defaults);

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_ION_API_FILENAME);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_ION_API_FILENAME);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_ION_API_FILENAME);
        this.defaultIonApiFileNames = Collections.unmodifiableMap(defaults);

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_YAML_FILENAME);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_YAML_FILENAME);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_YAML_FILENAME);
        this.defaultYamlFileNames = Collections.unmodifiableMap(defaults);

        this.credentialsMap = new HashMap<>();
        this.credentialsMap.put(CredentialSet.SINGLE_SET, singleSet);
        this.credentialsMap.put(CredentialSet.DATA_LAKE_CORE, dataLakeCore);
        this.credentialsMap.put(CredentialSet.DATA_CATALOG, dataCatalog);

        this.apiOAuthConfigurations = new HashMap<>();

        // Only the file name changes; the default loader and environment provider are used.
        this.settingsFileName = settingsFileName;
        loadSettings();
    }

    /**
     * Creates configuration factory.
     * @param resourceLoader Resource loader/finder.
     * @param environmentVariables Environment variables
     */
    public DataLakeClientConfigurationFactory(Function<String, InputStream> resourceLoader, EnvironmentVariables environmentVariables) {
        // Delegates to the full constructor with the default settings file name.
        this(resourceLoader, environmentVariables, DEFAULT_SETTINGS_FILE_NAME);
    }

    /**
     * Creates configuration factory.
     * @param resourceLoader Resource loader/finder.
     * @param environmentVariables Environment variables
     * @param settingsFileName settings file name
     */
    public DataLakeClientConfigurationFactory(Function<String, InputStream> resourceLoader, EnvironmentVariables environmentVariables, String settingsFileName) {
        Map<Api, CredentialSet> map = new HashMap<>();
        map.put(Api.DESCRIBE, CredentialSet.DATA_CATALOG);
        map.put(Api.LIST, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.LIST_TABLES, CredentialSet.DATA_CATALOG);
        map.put(Api.PING, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.PING_DATACATALOG, CredentialSet.DATA_CATALOG);
        map.put(Api.STREAM, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.LOCALE_SELECTIONS, CredentialSet.DATA_CATALOG);
        map.put(Api.MARKCORRUPT, CredentialSet.DATA_LAKE_CORE);
        map.put(Api.PURGEBYIDS, CredentialSet.DATA_LAKE_CORE);
        this.apiMapping = Collections.unmodifiableMap(map);

        Map<CredentialSet, String> defaults;

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_ENVIRONMENT_VARIABLES_PREFIX);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_ENVIRONMENT_VARIABLES_PREFIX);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_ENVIRONMENT_VARIABLES_PREFIX);
        this.defaultEnvironmentVariablePrefixes = Collections.unmodifiableMap(defaults);

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_ION_API_FILENAME);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_ION_API_FILENAME);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_ION_API_FILENAME);
        this.defaultIonApiFileNames = Collections.unmodifiableMap(defaults);

        defaults = new HashMap<>();
        defaults.put(CredentialSet.SINGLE_SET, DEFAULT_SINGLE_SET_YAML_FILENAME);
        defaults.put(CredentialSet.DATA_LAKE_CORE, DEFAULT_DATA_LAKE_CORE_YAML_FILENAME);
        defaults.put(CredentialSet.DATA_CATALOG, DEFAULT_DATA_CATALOG_YAML_FILENAME);
        this.defaultYamlFileNames = Collections.unmodifiableMap(defaults);

        this.credentialsMap = new HashMap<>();
        this.credentialsMap.put(CredentialSet.SINGLE_SET, singleSet);
        this.credentialsMap.put(CredentialSet.DATA_LAKE_CORE, dataLakeCore);
        this.credentialsMap.put(CredentialSet.DATA_CATALOG, dataCatalog);

        this.apiOAuthConfigurations = new HashMap<>();

        // The loader must be set before loadSettings, because the settings file itself is opened
        // through it.
        this.resourceLoader = Objects.requireNonNull(resourceLoader);
        this.environmentVariables = Objects.requireNonNull(environmentVariables);
        this.settingsFileName = settingsFileName;
        loadSettings();
    }

    /** Get Api OAuth configuration using credentials source */
    private ApiOAuthConfiguration getApiOAuthCredentials(CredentialSet credentialSet) {
        ApiOAuthConfiguration apiOAuthConfiguration;
        CredentialsSource credentialsSource;
        // Reads the map rather than the fields, so a set replaced by a setter is the one used.
        Credentials credentials = credentialsMap.get(credentialSet);

        // The source type alone decides where credentials come from; each source receives only the
        // location field matching its type, so the other two names are ignored.
        switch (credentials.sourceType) {
            case ENVIRONMENT_VARIABLES:
                credentialsSource = new EnvironmentVariablesCredentialsSource(this.environmentVariables,
                    credentials.environmentVariablesPrefix);
                break;
            case ION_API_FILE:
                credentialsSource = new IonApiFileCredentialsSource(this.resourceLoader, credentials.ionApiFileName);
                break;
            case YAML_FILE:
                credentialsSource = new YamlFileCredentialsSource(credentials.yamlFileName, this.resourceLoader);
                break;
            default:
                throw new RuntimeException("Unsupported credential source.");
        }
        // The deployment switch below overwrites template style and client id on the returned
        // object, e.g. a GRID set always ends with GRID style and "oauth_zero_legged".
        apiOAuthConfiguration = credentialsSource.getConfiguration();
        switch (credentials.deploymentType) {
            case GRID:
                apiOAuthConfiguration.setApiTemplateStyle(ApiTemplateStyle.GRID);
                apiOAuthConfiguration.setAthenticationClientId(DEFAULT_GRID_ATHENTICATION_CLIENT_ID);
                break;
            case ION_API:
                apiOAuthConfiguration.setApiTemplateStyle(ApiTemplateStyle.IONAPI);
                apiOAuthConfiguration.setAthenticationClientId(DEFAULT_ION_API_ATHENTICATION_CLIENT_ID);
                break;
            default:
                break;
        }
        return apiOAuthConfiguration;
    }

    /** Load credentials from credential source specified */
    public void loadCredentials() {
        // Keyed by the two sets that Apis are mapped to; SINGLE_SET never appears as a key here.
        Map<CredentialSet, ApiOAuthConfiguration> apiOAuthConfigurationMap = new HashMap<>();

        // Runs before any source is read, so a mismatched source and deployment type fails with an
        // IllegalArgumentException before environment variables or files are touched.
        validateSettings();

        // Any strategy other than SEPARATED_SETS, null included, takes the single-set path.
        if (this.strategy == CredentialsStrategy.SEPARATED_SETS) {
            apiOAuthConfigurationMap.put(CredentialSet.DATA_CATALOG, this.getApiOAuthCredentials(CredentialSet.DATA_CATALOG));
            apiOAuthConfigurationMap.put(CredentialSet.DATA_LAKE_CORE, this.getApiOAuthCredentials(CredentialSet.DATA_LAKE_CORE));
        } else {
            // One configuration object is stored under both sets, so every Api shares the same
            // instance.
            ApiOAuthConfiguration oauth = this.getApiOAuthCredentials(CredentialSet.SINGLE_SET);
            apiOAuthConfigurationMap.put(CredentialSet.DATA_CATALOG, oauth);
            apiOAuthConfigurationMap.put(CredentialSet.DATA_LAKE_CORE, oauth);
        }

        // Entries are overwritten rather than cleared, and each call reads the credential sources
        // again.
        for (Api api: Api.values()) {
            if (this.apiMapping.containsKey(api) == false) {
                throw new RuntimeException("Unsupported api key: " + api.toString());
            }
            this.apiOAuthConfigurations.put(api, apiOAuthConfigurationMap.get(this.apiMapping.get(api)));
        }

    }

    /** Concatenates and separates strings using dot */
    String makeKey(String... args) {
        // Joins with a dot and no escaping, e.g. ("a", "b", "c") gives "a.b.c"; no arguments give
        // an empty string.
        return String.join(".", args);
    }

    /** Get default connection source type */
    Credentials.SourceType getDefaultSourceType(Credentials.DeploymentType deploymentType) {
        // Both defined deployment types have a case: GRID pairs with environment variables,
        // ION_API with an ionapi file.
        switch(deploymentType) {
            case GRID:
                return Credentials.DEFAULT_GRID_SOURCE_TYPE;
            case ION_API:
                return Credentials.DEFAULT_ION_API_SOURCE_TYPE;
            default:
                throw new RuntimeException("Unsupported deployment type.");
        }
    }

    /** Load default configuration */
    private void fillDefaults() {
        // Resets all state that loadSettings may later override, so a construction never keeps
        // values from elsewhere.
        this.strategy = DEFAULT_CREDENTIALS_STRATEGY;

        // Loops over every CredentialSet, including SINGLE_SET, because credentialsMap has one
        // entry per constant; all three location fields are filled whatever the source type is.
        for (CredentialSet credentialSet: CredentialSet.values()) {
            Credentials credentials = credentialsMap.get(credentialSet);

            credentials.deploymentType = Credentials.DEFAULT_DEPLOYMENT_TYPE;
            credentials.sourceType = getDefaultSourceType(credentials.deploymentType);
            credentials.environmentVariablesPrefix = this.defaultEnvironmentVariablePrefixes.get(credentialSet);
            credentials.ionApiFileName = this.defaultIonApiFileNames.get(credentialSet);
            credentials.yamlFileName = this.defaultYamlFileNames.get(credentialSet);
        }
    }

    /**
     * Load credentials settings
     * @param settings settings storage
     * @param credentialSet type of credentials to load settings for
     * @param keyPrefix prefix of credentials settings in settings storage
     */
    private void loadCredentialsSettings(Settings settings, CredentialSet credentialSet, String keyPrefix) {
        // Each key absent from the file keeps the value currently in the object, so file values
        // sit on top of fillDefaults.
        Credentials credentials = credentialsMap.get(credentialSet);
        // The deployment type is read first because the default source type below depends on it;
        // an unknown name makes valueOf throw IllegalArgumentException.
        credentials.deploymentType = Credentials.DeploymentType.valueOf(settings.getOptionalValue(makeKey(keyPrefix, CREDENTIALS_DEPLOYMENT_TYPE_KEY), credentials.deploymentType.toString()));
        // The fallback comes from the deployment type, not from the current source type: if a file
        // gives only deploymentType ION_API, the source type becomes ION_API_FILE.
        credentials.sourceType = Credentials.SourceType.valueOf(settings.getOptionalValue(makeKey(keyPrefix, CREDENTIALS_SOURCE_TYPE_KEY), getDefaultSourceType(credentials.deploymentType).toString()));
        credentials.environmentVariablesPrefix = settings.getOptionalValue(makeKey(keyPrefix, CREDENTIALS_ENVIRONMENT_VARIABLES_PREFIX_KEY), credentials.environmentVariablesPrefix);
        credentials.ionApiFileName = settings.getOptionalValue(makeKey(keyPrefix, CREDENTIALS_ION_API_FILE_NAME_KEY), credentials.ionApiFileName);
        credentials.yamlFileName = settings.getOptionalValue(makeKey(keyPrefix, CREDENTIALS_YAML_FILE_NAME_KEY), credentials.yamlFileName);
    }

    /**
     * Builds the mismatch message; the arguments are inserted verbatim into the template.
     */
    private String makeValidationMissConfigurationErrorMessage(
        String credentialSetKey,
        String sourceType,
        String deploymentType
        ) {
        return VALIDATION_MISS_CONFIGURATION_ERROR_MESSAGE_TEMPLATE
            .replace(VALIDATION_CREDENTIAL_SET_TOKEN, credentialSetKey)
            .replace(VALIDATION_SOURCE_TYPE_TOKEN, sourceType)
            .replace(VALIDATION_DEPLOYMENT_TYPE_TOKEN, deploymentType);
    }

    /**
     * The fileName argument receives the settings key name, e.g. "ionApiFileName must not be empty
     * for dataLakeCore."
     */
    private String makeValidationEmptyFilenameErrorMessage(
        String credentialSetKey,
        String fileName) {
        return VALIDATION_EMPTY_FILENAME_ERROR_MESSAGE_TEMPLATE
            .replace(VALIDATION_CREDENTIAL_SET_TOKEN, credentialSetKey)
            .replace(VALIDATION_FILE_NAME_TOKEN, fileName);
    }

    /**
     * Validate credential set settings
     * @param credentialSet type of credentials
     * @param credentialSetKey display name of credentials set
     */
    private void validateCredentialSetSettings(CredentialSet credentialSet, String credentialSetKey) {
        // Source and deployment type must agree: environment variables and YAML files require
        // GRID, ionapi files require ION_API; only file-based sources also need a non-empty name.
        Credentials credentials = credentialsMap.get(credentialSet);

        switch (credentials.sourceType) {
            case ENVIRONMENT_VARIABLES:
                // Validate.isTrue throws IllegalArgumentException with the built message when the
                // condition is false.
                Validate.isTrue(credentials.deploymentType == Credentials.DeploymentType.GRID,
                    makeValidationMissConfigurationErrorMessage(
                        credentialSetKey,
                        Credentials.SourceType.ENVIRONMENT_VARIABLES.toString(),
                        Credentials.DeploymentType.GRID.toString()
                    )
                );
                break;
            case ION_API_FILE:
                Validate.isTrue(credentials.deploymentType == Credentials.DeploymentType.ION_API,
                    makeValidationMissConfigurationErrorMessage(
                        credentialSetKey,
                        Credentials.SourceType.ION_API_FILE.toString(),
                        Credentials.DeploymentType.ION_API.toString()
                    )
                );
                // Validate.notEmpty rejects both null and "" with IllegalArgumentException.
                Validate.notEmpty(credentials.ionApiFileName,
                    makeValidationEmptyFilenameErrorMessage(
                        credentialSetKey,
                        CREDENTIALS_ION_API_FILE_NAME_KEY
                    )
                );
                break;
            case YAML_FILE:
                Validate.isTrue(credentials.deploymentType == Credentials.DeploymentType.GRID,
                    makeValidationMissConfigurationErrorMessage(
                        credentialSetKey,
                        Credentials.SourceType.YAML_FILE.toString(),
                        Credentials.DeploymentType.GRID.toString()
                    )
                );
                Validate.notEmpty(credentials.yamlFileName,
                    makeValidationEmptyFilenameErrorMessage(
                        credentialSetKey,
                        CREDENTIALS_YAML_FILE_NAME_KEY
                    )
                );
                break;
            default:
                // Reached only for a source type that no case covers; a null sourceType fails
                // earlier at the switch with a NullPointerException.
                throw new RuntimeException("Unsupported source type " + credentials.sourceType.toString());
        }
    }

    /** Validate settings */
    private void validateSettings() {
        // Checks only the sets the current strategy reads, so an inconsistent unused set does not
        // stop loading.
        if (this.strategy == CredentialsStrategy.SEPARATED_SETS) {
            validateCredentialSetSettings(CredentialSet.DATA_CATALOG, CREDENTIALS_DATA_CATALOG_KEY);
            validateCredentialSetSettings(CredentialSet.DATA_LAKE_CORE, CREDENTIALS_DATA_LAKE_CORE_KEY);
        } else {
            validateCredentialSetSettings(CredentialSet.SINGLE_SET, CREDENTIALS_SINGLE_SET_KEY);
        }
    }

    private void loadSettings() {
        // Defaults are filled before the settings file is read, so every key missing from the file
        // keeps its default and a missing file still leaves a complete configuration; a value the
        // file holds but that can't be read fails the construction.
        fillDefaults();
        try {
            // Opens the YAML file through the same loader that serves credential files.
            Settings settings = new Settings(new Yaml(), this.settingsFileName, this.resourceLoader);

            // Logs the whole parsed settings map at info level.
            LOG.info("data lake settings = {}", settings.asMap());

            // Load credentials strategy
            this.strategy = CredentialsStrategy.valueOf(settings.getOptionalValue(makeKey(KEY_PREFIX, CREDENTIALS_KEY, CREDENTIALS_STRATEGY_KEY), this.strategy.toString()));

            // Load credentials
            loadCredentialsSettings(settings, CredentialSet.SINGLE_SET, makeKey(KEY_PREFIX, CREDENTIALS_KEY, CREDENTIALS_SINGLE_SET_KEY));
            loadCredentialsSettings(settings, CredentialSet.DATA_LAKE_CORE, makeKey(KEY_PREFIX, CREDENTIALS_KEY, CREDENTIALS_DATA_LAKE_CORE_KEY));
            loadCredentialsSettings(settings, CredentialSet.DATA_CATALOG, makeKey(KEY_PREFIX, CREDENTIALS_KEY, CREDENTIALS_DATA_CATALOG_KEY));

        } catch (IllegalStateException ex) {
            // Values applied before the exception are kept, because nothing is reset here.
            LOG.info("Unable to find settings file {}. Using defaults.", this.settingsFileName);
        }

        // Runs on both paths, so the log shows the effective strategy and sets after defaults and
        // file values.
        logSettings();
    }

    /**
     * Gets client configuration
     * @return client configuration
     */
    public Map<Api, ApiOAuthConfiguration> getApiOAuthConfigurations() {
        // Validates and reads the credential sources again on every call, so setter changes made
        // since the previous call are honored.
        loadCredentials();
        // Returns the internal map itself, which later calls update in place.
        return this.apiOAuthConfigurations;
    }

    public CredentialsStrategy getStrategy() {
        return this.strategy;
    }

    /** Set credentials strategy
     * @param strategy
     */
    public void setStrategy(CredentialsStrategy strategy) {
        // Only affects the next loadCredentials; the file is not read again.
        this.strategy = strategy;
    }

    public Credentials getSingleSet() {
        return this.singleSet;
    }

    public void setSingleSet(Credentials singleSet) {
        // The map must be updated with the field, because loading and validation read
        // credentialsMap, not this field.
        this.singleSet = singleSet;
        this.credentialsMap.put(CredentialSet.SINGLE_SET, singleSet);
    }

    public Credentials getDataLakeCore() {
        return this.dataLakeCore;
    }

    public void setDataLakeCore(Credentials dataLakeCore) {
        this.dataLakeCore = dataLakeCore;
        this.credentialsMap.put(CredentialSet.DATA_LAKE_CORE, dataLakeCore);
    }

    public Credentials getDataCatalog() {
        return this.dataCatalog;
    }

    public void setDataCatalog(Credentials dataCatalog) {
        this.dataCatalog = dataCatalog;
        this.credentialsMap.put(CredentialSet.DATA_CATALOG, dataCatalog);
    }

    public EnvironmentVariables getEnvironment() {
        return this.environmentVariables;
    }

    /**
     * Set environment variables
     * @param environmentVariables environment variable provider
     */
    public void setEnvironmentVariables(EnvironmentVariables environmentVariables) {
        // Used at the next load by environment-variable sources; a null provider is rejected at
        // once.
        this.environmentVariables = Objects.requireNonNull(environmentVariables);
    }

    /**
     * Set api template overrides
     * @param requests templates
     */
    public void setRequests(Map<String, RequestTemplate> requests) {
        // Copies entries rather than keeping the caller's map, and a null argument just leaves the
        // map empty.
        this.requests.clear();
        if (requests != null) {
            this.requests.putAll(requests);
        }
    }

    /**
     * @return template override map
     */
    public Map<String, RequestTemplate> getRequests() {
        return requests;
    }

    /**
     * Creates configuration.
     * @return partially filled client configuration
     */
    public DataLakeClientPropertyConfiguration createConfiguration() {
        DataLakeClientPropertyConfiguration config = new DataLakeClientPropertyConfiguration();
        // Triggers a full credential load, so validation or source errors surface from here.
        config.setApiOAuthConfigurations(getApiOAuthConfigurations());
        if (requests != null) {
            // The check always passes, because requests is never null, so an empty map sets an
            // empty override map.
            populateTemplateOverrides(config);
        }
        return config;
    }

    private void populateTemplateOverrides(DataLakeClientPropertyConfiguration config) {
        Map<Api, RequestTemplate> templateOverrides = new HashMap<>();
        for (Map.Entry<String, RequestTemplate> entry : requests.entrySet()) {
            // Keys are resolved by Api.findByName; if two keys resolve to the same Api, the entry
            // iterated later replaces the earlier one.
            Api api = Api.findByName(entry.getKey());
            templateOverrides.put(api, entry.getValue());
        }
        config.setTemplateOverrides(templateOverrides);
    }

    public void logSettings() {
        // A null strategy, possible through setStrategy, would throw here; this method is called
        // at the end of loadSettings.
        LOG.info("Strategy: {}", strategy.toString());
        LOG.info("Credentials: {}", this.credentialsMap);
    }

}
