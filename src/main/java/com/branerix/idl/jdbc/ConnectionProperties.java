/*
 * Parses a JDBC connection URL, an optional Properties object and an optional environment tenant
 * override into one string map of connection settings, which typed and untyped getters then read.
 * The constructor checks both URL schemes, then fills the map from the URL (query parameters and
 * authority, or an opaque tenant), then from info, then from the TenantId variable. For the same
 * key, each later source overrides the earlier ones. A service URI is kept only when the authority
 * names a real host, and several helpers mask the sensitive keys before anything is logged.
 */
package com.branerix.idl.jdbc;

import com.branerix.dmp.common.datalake.client.EnvironmentVariables;
import com.branerix.dmp.common.query.client.StringTool;
import com.branerix.idl.shaded.org.apache.commons.lang.StringUtils;

import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConnectionProperties {

    private final Logger                     log                    = LoggerFactory.getLogger(getClass());
    private static final String              TENANT_ID_ENVIRONMENT_VARIABLE_NAME = "TenantId";
    /**
     * Keys whose values are replaced with "*****" by getAllPropertiesForLogging, maskPassword and
     * maskSensitiveValues.
     */
    private static final Set<String>         SENSITIVE_PROPERTIES   = ConnectionProperty.getSensitiveKeys();

    /**
     * Stays empty for opaque URLs and for hosts taken as a tenant ID; parseAuthority sets it only
     * for a real host.
     */
    private Optional<URI>                    uri                    = Optional.empty();
    private final Map<String, String>        properties             = new HashMap<>();

    ConnectionProperties(final String url, final Properties info) throws SQLException {
        this(url, info, null);
    }
    
    public ConnectionProperties(final String url, final Properties info, EnvironmentVariables environment) throws SQLException {
        // Runs before the try block; both maskers return null for null input, so a null url
        // reaches trim and fails inside the try instead.
        log.debug("Extracting properties from {} and {}", maskSensitiveValues(url), maskPassword(info));
        try {
            String trimmedUrl = url.trim();
            URI uri = URI.create(trimmedUrl);
            if (!Driver.JDBC_URL_PREFIX.equals(uri.getScheme())) {
                throw new SQLException(trimmedUrl + " does not appear to be a JDBC URL, does not start with '" + Driver.JDBC_URL_PREFIX + ":'");
            }
            // The part after the JDBC scheme is parsed again as its own URI, so its scheme,
            // authority and query can be read separately.
            URI dataLakeUri = URI.create(uri.getRawSchemeSpecificPart());
            log.debug("Data lake portion of connection url is {}", maskSensitiveValues(dataLakeUri.toString()));
            if (!Driver.DATA_LAKE_URL_SCHEME.equals(dataLakeUri.getScheme())
					&& !dataLakeUri.getSchemeSpecificPart().startsWith(Driver.DATA_LAKE_URL_SCHEME)) {
                throw new SQLException(trimmedUrl + " does not appear to be an Infor Compass JDBC URL, does not start with '" +
                        Driver.JDBC_URL_PREFIX + ":" + Driver.DATA_LAKE_URL_SCHEME + "'");
            }
            
            /*
             * Overriding passed in parameters here
             */
        	String tenantId = environment != null ? environment.getCaseInsensitive(TENANT_ID_ENVIRONMENT_VARIABLE_NAME) : null;
        	// hasText is checked before the quotes are stripped, so a value that is only a pair of
        	// quotes still counts as an override; setProperty then skips it because the stripped
        	// value is blank.
        	boolean tenantOverride = StringTool.hasText(tenantId);
        	
        	if(tenantId != null && (tenantId.startsWith("'") && tenantId.endsWith("'") || tenantId.startsWith("\"") && tenantId.endsWith("\""))) {
        		log.debug("Removing surrounding quotation marks from {}",tenantId);
        		tenantId = tenantId.substring(1,tenantId.length()-1);
        	}
                        
            // A URI is opaque when its scheme-specific part does not start with '/'. In that case
            // there is no authority or query to parse.
            if (dataLakeUri.isOpaque()) {
                // Opaque URI without "//", the scheme-specific part is the tenant
                String tenant = dataLakeUri.getSchemeSpecificPart();
                log.warn("Encountered old style connection URL of {}, instead use {}:{}://{}", 
                           uri,Driver.JDBC_URL_PREFIX,Driver.DATA_LAKE_URL_SCHEME,tenant);
                setProperty(ConnectionProperty.TENANT, tenant);
            } else {
                // Parse the query parameters and the authority ...
                properties.putAll(parseUriQueryParameters(dataLakeUri));
                parseAuthority(dataLakeUri);
                log.debug("Connection properties from url {}",getAllPropertiesForLogging());
            }
            if (info != null) {
                // setProperty ignores blank values, so an empty info entry leaves a URL-supplied
                // value in place.
                info.stringPropertyNames().forEach(key -> setProperty(key, info.getProperty(key)));
            }
            
            if(tenantOverride) {
            	log.info("Tenant ID override set from environment variable:  {}", tenantId);
            	setProperty(ConnectionProperty.TENANT, tenantId);
            }
            
        } catch (Exception exc) {
        	log.error("error while init connection properties", exc);
            throw new SQLException(exc);
        }

    }

    public Optional<URI> getUri() {
        return uri;
    }

    public String getTenantId() {
        return getProperty(ConnectionProperty.TENANT);
    }

    public String getUser() {
        return getProperty(ConnectionProperty.USER);
    }

    public boolean hasProperty(ConnectionProperty property) {
        return getOptionalProperty(property).isPresent();
    }

    public String getProperty(ConnectionProperty property) {
        return getProperty(property.getKey());
    }

    public String getProperty(ConnectionProperty property, String defaultValue) {
        return getOptionalProperty(property.getKey()).orElse(defaultValue);
    }
    
    /**
     * An absent key gives an empty Optional. Otherwise the string is parsed by the handler for
     * type, and type.cast throws ClassCastException if the parsed object is not of that type.
     */
    public <T> Optional<T> getOptionalProperty(ConnectionProperty property,Class<T> type) {
    	SupportedPropertyType supportedPropertyType = SupportedPropertyType.getSupportedType(type);
    	String propertyValue = properties.get(property.getKey());
    	Object value = null;
    	if(propertyValue !=null) {
    		value = supportedPropertyType.parse(propertyValue);
    	}
		return Optional.ofNullable(type.cast(value));
    }

    public Optional<String> getOptionalProperty(ConnectionProperty property) {
        return getOptionalProperty(property.getKey());
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public String getProperty(String key, String defaultValue) {
        return getOptionalProperty(key).orElse(defaultValue);
    }

    public Optional<String> getOptionalProperty(String key) {
        return Optional.ofNullable(getProperty(key));
    }

    Map<String, String> getAllProperties() {
        // Returns a copy, so callers such as getAllPropertiesForLogging can change it without
        // touching this object's state.
        return new HashMap<>(properties);
    }

    /**
     * Get all properties, but with sensitive values masked out.
     *
     * @return the map of properties with sensitive values masked; never null
     */
    Map<String, String> getAllPropertiesForLogging() {
        Map<String, String> result = getAllProperties();
        // Mask sensitive properties
        for (String maskedProperty: SENSITIVE_PROPERTIES) {
            if (result.containsKey(maskedProperty)) {
                result.put(maskedProperty, "*****");
            }

        }
        return result;
    }

    /**
     * Builds a new Properties object rather than changing info, and returns null for null input.
     */
    static Properties maskPassword(final Properties info) {
        if (info == null) {
            return null;
        }
        final Properties maskedPassword = new Properties();
        for (String name : info.stringPropertyNames()) {
            if (SENSITIVE_PROPERTIES.contains(name)) {
                maskedPassword.setProperty(name, "*****");
            } else {
                maskedPassword.setProperty(name, info.getProperty(name));
            }
        }
        return maskedPassword;
    }

    String maskSensitiveValues(String possibleUrl) {
        if (possibleUrl == null) {
            return null;
        }
        // Each search for a sensitive key name continues from just past the last replacement.
        // Whatever follows the name, up to the next '&' or the end, is replaced with "=*****". For
        // example, with key k, "k=abc&x=1" becomes "k=*****&x=1".
        final StringBuilder value = new StringBuilder(possibleUrl);
        for (String property: SENSITIVE_PROPERTIES) {
            int start = 0;
            int end = 0;
            do {
                start = value.indexOf(property, start);
                if (start >= 0) {
                    start = start + property.length();
                    end = value.indexOf("&", start);
                    if (end < 0) {
                        end = value.length();
                    }
                    value.replace(start, end, "=*****");
                }
            } while(start > 0);
        }
        return value.toString();
    }

    private void setProperty(ConnectionProperty property, String value) {
        Objects.requireNonNull(property, "ConnectionProperty is required");
        setProperty(property.getKey(), value);
    }

    private void setProperty(String property, String value) {
    	Objects.requireNonNull(property, "Property is required");
        // Blank or null values are dropped, so a later source can never clear a value set by an
        // earlier one.
        if (StringUtils.isNotBlank(value)) {
            properties.put(property, value);
        }
    }

    private String urlDecode(final String rawString) {
        try {
            // URLDecoder also turns '+' into a space, so a literal plus must be sent as %2B.
            return URLDecoder.decode(rawString, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            log.error("UTF-8 is not supported, unable to decode {}",rawString, e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Extract the user and host information from the URI's authority. The authority is the portion of the URI that
     * follows the scheme and two slashes and extends until the first '/', '?' or '#'.
     * <p>
     * This portion of the URI is of the form: "<em>user</em>@<em>host</em>:<em>port</em>", where the
     * <em>user</em> and <em>port</em> are optional.
     * <p>
     * A host containing '_' is taken as the tenant ID; otherwise the host, port and path form the service URI.
     *
     * @param uri the URI for which the user and host information should be extracted; may be null
     * @throws IllegalArgumentException if the authority contains more than one '@' or the service URI cannot be built
     */
    private void parseAuthority(final URI uri) {
        // String.split drops trailing empty strings, so an authority such as "name@" yields one
        // part, and that part is read as the host.
        String[] authorityParts = uri != null && uri.getRawAuthority() != null ? uri.getRawAuthority().split("@") : null;
        if (authorityParts != null) {
            String host;
            if (authorityParts.length == 1) {
                // no user info ...
                host = urlDecode(authorityParts[0]);
            } else if (authorityParts.length == 2) {
                // There is user and host info ...
                setProperty(ConnectionProperty.USER, urlDecode(authorityParts[0]));
                host = urlDecode(authorityParts[1]);
            } else {
                // There are multiple @ symbols in the authority, which should not happen ...
                throw new IllegalArgumentException("connection url authority contains more than one '@' symbol");
            }
            
            // At this point, the host contains a port number if specified.

            if (host.contains("_")) {
                // This value is the tenant ID, so take the portion of the host before the last ':' ...
                String tenantId;
                // The last ':' is taken as the port separator. For example, "ab_cd:8443" yields
                // tenant "ab_cd", and "ab_cd" without a port is used whole.
                int colonIndex = host.lastIndexOf(':');
                if (colonIndex >= 0) {
                    tenantId = host.substring(0, colonIndex);
                } else {
                    tenantId = host;
                }
                setProperty(ConnectionProperty.TENANT, tenantId);
            } else {
                // There is no '_' in the host portion, so it is a real host ...
                // Convert the URI and store it ...
                try {
                    // The URI is rebuilt from the parsed host, port and path, with scheme https
                    // and no user info, query or fragment; a port of -1 leaves the port out.
                    this.uri = Optional.of(
                            new URI("https", null, uri.getHost(), uri.getPort(), uri.getPath(), null, null));
                } catch (URISyntaxException e) {
                    throw new IllegalArgumentException("Unable to parse host/path portion of connection URL", e);
                }
            }
        }
    }

    private Map<String, String> parseUriQueryParameters(final URI uri) {
        final Map<String, String> map = new HashMap<>();
        final String rawQuery = uri.getRawQuery();
        if (rawQuery != null) {
            log.debug("Extracting URI parameters from {}",maskSensitiveValues(rawQuery));
            // split into key=value pairs separated by '&'
            final String[] pairs = rawQuery.split("&");
            for (final String pair : pairs) {
                // Pairs without '=' or with an empty key (index 0) are skipped. Only the first '='
                // splits, so "a=b=c" gives key a and value "b=c". For a repeated key, the later
                // value wins.
                final int index = pair.indexOf('=');
                if (index > 0) {
                    final String key = pair.substring(0, index);
                    final String value = pair.substring(index + 1);
                    // Decoding happens after splitting, so an encoded '&' or '=' inside a value
                    // stays part of that value.
                    map.put(urlDecode(key), urlDecode(value));
                }
            }
        }
        return map;
    }
    
    @Override
    public String toString() {
    	// Uses the masked copy so that printing this object never shows sensitive values; the uri
    	// prints as null when it is absent.
    	Map<String, String> masked = getAllPropertiesForLogging();
    	return String.format("%s [uri=%s, properties=%s]", getClass().getSimpleName(), uri.orElse(null), masked);
    }
}
