package com.branerix.idl.jdbc;

import com.branerix.dmp.common.datalake.client.EnvironmentVariables;
import com.branerix.dmp.common.datalake.client.ResourceFinder;
import com.branerix.dmp.common.datalake.client.Settings;
import com.branerix.dmp.common.oauth.client.NoAuthenticationClient;
import com.branerix.dmp.common.oauth.client.OAuthClientAutoConfiguration;
import com.branerix.dmp.common.oauth.zerolegged.client.OAuthZeroleggedClient;
import com.branerix.dmp.common.oauth2.client.utils.OAuth2Client;
import com.branerix.dmp.common.query.client.token.device.DeviceNotAuthorizedException;
import com.branerix.idl.shaded.org.yaml.snakeyaml.Yaml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered with DriverManager when the class loads. Initialization is split into a cheap
 * bootstrap (version, settings, environment) and a full stage (messages, TLS, auth clients,
 * connection factory) that runs on the first connect or getPropertyInfo.
 */
public class Driver implements java.sql.Driver {
  private static final Logger LOG = LoggerFactory.getLogger(Driver.class);
  static final String JDBC_URL_PREFIX = "jdbc";
  static final String DATA_LAKE_URL_SCHEME = "infordatalake";
  private static final String DATA_LAKE_URL_PREFIX = JDBC_URL_PREFIX + ":" + DATA_LAKE_URL_SCHEME;

  // simple registry of the driver's beans, keyed by type, with usage counts
  class Beans {
    /**
     * add(Object) keys a bean by its runtime class, so a lookup by an interface or superclass
     * finds it only if it was added with that type.
     */
    private Map<Class<?>, Object> map = new HashMap<>();
    /**
     * Concurrent so counts can be bumped from any caller. getUsage reports only types present in
     * map, so lookups of absent types are counted but never shown.
     */
    private Map<Class<?>, LongAdder> usage = new ConcurrentHashMap<>();

    private void incrementUsage(Class<?> beanType) {
      usage.computeIfAbsent(beanType, t -> new LongAdder()).increment();
    }

    Map<Class<?>, Long> getUsage() {
      return map.keySet().stream().collect(Collectors.toMap(c -> c, c -> usage.getOrDefault(c, new LongAdder()).sum()));
    }

    void add(Object bean) {
      LOG.info("adding bean for class:  {}", bean.getClass());
      map.put(bean.getClass(), bean);
    }

    void add(Object bean, Class<?> type) {
      if (!type.isAssignableFrom(bean.getClass())) {
        throw new IllegalArgumentException("bean of " + bean.getClass() + " cannot be cast to " + type);
      }
      LOG.info("adding bean of {} as {}", bean.getClass(), type);
      map.put(type, bean);
    }

    <T> T get(Class<T> beanType) {
      LOG.debug("getting bean for class:  {}", beanType);
      incrementUsage(beanType);
      return (T) map.get(beanType);
    }

    <T> T getOrDefault(Class<T> beanType, T defaultValue) {
      // The default is returned but not registered. Callers that want it kept must add it
      // themselves, as bootstrap does for Settings and EnvironmentVariables.
      LOG.debug("getting bean for class ({}):  {}", map.get(beanType) == null ? "using default" : "reusing existing bean", beanType);
      incrementUsage(beanType);
      return (T) map.getOrDefault(beanType, defaultValue);
    }

    <T> T getOrAdd(Class<T> beanType, Supplier<T> defaultValue) {
      // The supplier runs only when the type is absent, and its result must be assignable to
      // beanType or add throws.
      if (map.containsKey(beanType)) {
        return get(beanType);
      }
      add(defaultValue.get(), beanType);
      return get(beanType);
    }
  }

  private final AtomicBoolean bootstrapInitialized = new AtomicBoolean(false);
  private final AtomicBoolean initialized = new AtomicBoolean(false);
  private final Beans beans = new Beans();
  private Map<String, Map<String, String>> properties;
  private VersionInfo versionInfo;

  /**
   * Static code block that automatically registers the driver with {@link DriverManager}.
   */
  static {
    // Failures are only logged, so loading the class never fails, but the driver then stays
    // unregistered and DriverManager will not offer it.
    LOG.debug("static block running...");
    Driver driver = null;
    try {
      LOG.info("instantiating driver...");
      driver = new Driver();
      LOG.info("registering driver...");
      DriverManager.registerDriver(driver);
      LOG.info("driver should now be registered.");
    } catch (SQLException exc) {
      LOG.error("Could not register the driver.", exc);
    } catch (Exception exc) {
      LOG.error("Unexpected error during initialization", exc);
    }
  }

  Beans getBeans() {
    return beans;
  }

  Map<String, Map<String, String>> getProperties() {
    return properties;
  }

  VersionInfo getVersionInfo() {
    return versionInfo;
  }

  ResourceBundle getResourceBundle() {
    return beans.get(ResourceBundle.class);
  }

  /**
   * In order for {@link #getMajorVersion()} and {@link #getMinorVersion()} to work, we need to do enough initialization to figure out the version number.
   */
  private synchronized void bootstrapInitialization() {
    // bootstrapInitialized is set only at the end, so a failure midway leaves it false and the
    // next call starts over, reusing any beans already added.
    if (bootstrapInitialized.get()) {
      LOG.trace("Already completed bootstrap initialization");
      return;
    }
    LOG.info("Bootstrap initialization");
    LOG.info("Creating ResourceFinder and populating Settings");
    // Beans registered beforehand, for example through getBeans, take precedence over these
    // defaults.
    Yaml yaml = beans.getOrDefault(Yaml.class, new Yaml());
    ResourceFinder resourceFinder = beans.getOrAdd(ResourceFinder.class, () -> new ResourceFinder());
    versionInfo = beans.getOrDefault(VersionInfo.class, new VersionInfo(resourceFinder));
    LOG.info("Version: {}", versionInfo);

    // A missing resource becomes an empty stream, so Settings falls back to its defaults instead
    // of failing.
    Function<String, InputStream> fallbackToEmptyResourceFinder = resourceName -> {
      try {
        return resourceFinder.apply(resourceName);
      } catch (Exception e) {
        LOG.info("Unable to find {}, using defaults.", resourceName);
        return new ByteArrayInputStream(new byte[0]);
      }
    };
    Settings settings = beans.getOrDefault(Settings.class, new Settings(yaml, fallbackToEmptyResourceFinder));
    // Registered explicitly because getOrDefault does not keep its default, and ensureInitialized
    // reads Settings back from beans.
    beans.add(settings);
    properties = settings.asMap();
    LOG.info("properties = {}", properties);
    LOG.info("Creating EnvironmentVariables (if not already defined)");
    EnvironmentVariables environmentVariables = beans.getOrDefault(EnvironmentVariables.class, new EnvironmentVariables());
    // Added under EnvironmentVariables.class rather than its runtime class, so a subclass supplied
    // in advance is still found by connect and CustomerAlias.
    beans.add(environmentVariables, EnvironmentVariables.class);
    List<String> systemPropertyKeysList = new ArrayList<>(System.getProperties().stringPropertyNames());
    // Sorted for a stable log order. Any key containing "password", in any case, has its value
    // masked.
    Collections.sort(systemPropertyKeysList);
    for (String key : systemPropertyKeysList) {
      if (key.toLowerCase().contains("password")) {
        LOG.info("Java System Property - {}: **************", key);
      } else {
        LOG.info("Java System Property - {}: {}", key, System.getProperty(key));
      }
    }
    LOG.info("System Security Manager: {}", System.getSecurityManager());
    LOG.info("Bootstrap initialization complete");
    bootstrapInitialized.set(true);
  }

  /**
   * Ensures that this driver has initialized itself, reading properties and creating its beans, but only if it hasn't been done already.  Not all of these
   * operations are needed immediately, so we're trying to complete this as lazily as possible.  Note that some work may have been done in
   * {@link #bootstrapInitialization()} so we don't need to repeat that.
   */
  private synchronized void ensureInitialized() {
    if (initialized.get()) {
      LOG.trace("Already initialized");
      return;
    }
    // Bootstrap must run first because Settings and EnvironmentVariables come from it.
    bootstrapInitialization();

    LOG.info("Initializing");
    int beanCount = 0;
    // Matches the ten progress messages below, so keep it in step when adding a bean.
    int totalBeans = 10;
    Settings settings = beans.get(Settings.class);
    LOG.info("{} of {}...", ++beanCount, totalBeans);
    // Resolves the base name com.branerix.idl.jdbc.messages for the default locale. Every property
    // needs its description key in this bundle, because getPropertyInfo looks each one up.
    ResourceBundle messages = ResourceBundle.getBundle(Driver.class.getPackage().getName() + ".messages");
    LOG.info("Loading messages from {} with locale {}", messages.getBaseBundleName(), messages.getLocale());
    beans.add(messages, ResourceBundle.class);
    LOG.info("{} of {}...", ++beanCount, totalBeans);
    ExceptionFactory exceptionFactory = new ExceptionFactory(beans.get(ResourceBundle.class));
    beans.add(exceptionFactory);
    LOG.info("{} of {}...", ++beanCount, totalBeans);
    beans.add(new OAuthClientAutoConfiguration());
    OAuthClientAutoConfiguration oauthClientAutoConfig = beans.get(OAuthClientAutoConfiguration.class);
    // Any value other than "true", ignoring case, leaves validation on. The same flag chooses both
    // the SSL context and the hostname verifier.
    boolean allowManInTheMiddleAttack = Boolean.parseBoolean(settings.getOptionalValue("transpiler.tls.allowManInTheMiddleAttack", "false"));
    LOG.info("{} of {}...", ++beanCount, totalBeans);
    if (allowManInTheMiddleAttack) {
      LOG.warn("Disabling TLS certificate validation");
      // Registered under its runtime class, while the clients below look it up as
      // SSLContext.class.
      beans.add(oauthClientAutoConfig.getSSLContext());
    } else {
      // Default Behaviour, validate server certs during TLS Handshake
      beans.add(oauthClientAutoConfig.validatingSSLContext());
    }
    LOG.info("{} of {}...", ++beanCount, totalBeans);
    if (allowManInTheMiddleAttack) {
      LOG.warn("Disabling strict hostname/certificate validation");
      beans.add(oauthClientAutoConfig.getVerifier(), HostnameVerifier.class); // Disable hostname/certification verification
    } else {
      // Default Behaviour, validate server certificate common name is equal to host name
      beans.add(oauthClientAutoConfig.strictHostnameVerifier(), HostnameVerifier.class);
    }
    LOG.info("{} of {}...", ++beanCount, totalBeans);
    // The SSL context and hostname verifier must be registered before these three clients, which
    // receive them when constructed.
    beans.add(new OAuthZeroleggedClient(beans.get(SSLContext.class), beans.get(HostnameVerifier.class)));
    LOG.info("{} of {}...", ++beanCount, totalBeans);
    beans.add(new OAuth2Client(beans.get(SSLContext.class), beans.get(HostnameVerifier.class)));
    LOG.info("{} of {}...", ++beanCount, totalBeans);
    beans.add(new NoAuthenticationClient(beans.get(SSLContext.class), beans.get(HostnameVerifier.class)));
    LOG.info("{} of {}...", ++beanCount, totalBeans);
    // Registered as ConnectionFactory, the type connect uses to look it up.
    beans.add(new TranspilerConnectionFactory(getVersionInfo(), settings, beans), ConnectionFactory.class);
    LOG.info("{} of {}...", ++beanCount, totalBeans);
    // Relies on the EnvironmentVariables registered during bootstrap.
    beans.add(new CustomerAlias(beans.get(EnvironmentVariables.class)));

    LOG.info("finished creating beans.");
    initialized.set(true);
  }

  /**
   * Creates and returns a {@link Connection} to a data system at some URL.
   *
   * @param url The JDBC URL.
   * @param info Contains a list of arbitrary string <code><i>key</i>=<i>value</i></code> connection arguments.
   * @return A {@link Connection} to a data source at the given URL, or <code>null</code> if the driver
   *         determines that it should not handle the connection at this URL.
   * @throws SQLException
   *           There was an error connecting.
   */
  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    LOG.info("connect({}, {}) called...", url, ConnectionProperties.maskPassword(info));

    // Returning null for a foreign URL lets DriverManager try other drivers. Initialization is
    // deferred until the URL is accepted.
    if (!acceptsURL(url)) {
      return null;
    }

    try {
      ensureInitialized();
    } catch (Exception exc) {
      LOG.error("driver initialization failed", exc);
      // re-throw to tell people what's gone wrong
      throw new SQLException("driver initialization failed", exc);
    }
    ConnectionProperties connectionProperties = new ConnectionProperties(url, info, beans.get(EnvironmentVariables.class));
    // A tenant that does not match the customer alias is rejected before any connection is
    // created.
    beans.get(CustomerAlias.class).checkConnection(connectionProperties);

    ConnectionFactory factory = beans.get(ConnectionFactory.class);
    AbstractConnection connection;
    try {
      connection = factory.create(this, connectionProperties);
    } catch (RuntimeException e) {
      // Runtime failures from the factory surface as SQLException, as JDBC callers expect.
      throw new SQLException(e);
    }

    // Unwrapping lets a DeviceNotAuthorizedException reach its own handler. Every other failure,
    // including a CompletionException rethrown unchanged, is reported as "Data Lake is not
    // available".
    try {
      try {
        // Verify the connection and load the metadata before handing it out
        connection.connectionTest();
        connection.fetchMetadata();
      } catch (CompletionException e) {
        // both run asynchronously, so a device not yet authorized arrives wrapped
        throw e.getCause() instanceof DeviceNotAuthorizedException ? (DeviceNotAuthorizedException) e.getCause() : e;
      }
    } catch (DeviceNotAuthorizedException ex) {
      // Only the message is passed on, without the cause.
      throw new SQLException(ex.getMessage());
    } catch (Exception e) {
      throw new SQLException("Data Lake is not available", e);
    }

    return connection;
  }

  /**
   * Returns whether or not the given URL should be handled by this driver.
   *
   * @param url
   *          The URL.
   * @return True if the given URL is handled by this driver, false otherwise.
   * @throws SQLException
   *           There was an error processing the URL.
   * @see java.sql.Driver#acceptsURL(java.lang.String)
   */
  @Override
  public boolean acceptsURL(String url) throws SQLException {
    LOG.debug("acceptsURL({}) called...", url);
    if (url == null) {
      return false;
    }
    // Surrounding whitespace is ignored. The match against "jdbc:infordatalake" is case-sensitive.
    return url.trim().startsWith(DATA_LAKE_URL_PREFIX);
  }

  /**
   * Returns information about the connection properties supported by this driver.
   *
   * @param url
   *          The JDBC URL.
   * @param info
   *          Properties for the connection; should include user name and password.  A number of other properties are supported.
   * @return the supported connection properties; hidden ones only in development mode
   * @throws SQLException
   *           The driver could not be initialized.
   */
  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    LOG.debug("getPropertyInfo({}, {}) called...", url, ConnectionProperties.maskPassword(info));
    try {
      ensureInitialized();
    } catch (Exception exc) {
      LOG.error("driver initialization failed", exc);
      // re-throw to tell people what's gone wrong
      throw new SQLException("driver initialization failed", exc);
    }
    // Built without environment variables, so only url and info feed the values shown.
    ConnectionProperties properties = new ConnectionProperties(url, info);
    ResourceBundle messages = getResourceBundle();

    // Hidden properties are listed only when development=true is given. parseBoolean treats any
    // other value as false.
    boolean developmentMode = Boolean.parseBoolean(properties.getProperty(ConnectionProperty.DEVELOPMENT, "false"));

    List<DriverPropertyInfo> infos = new ArrayList<>();
    for (ConnectionProperty property : Arrays.asList(ConnectionProperty.values())) {
      if (property.isHidden() && !developmentMode) {
        continue;
      }
      String value = properties.getProperty(property);
      // Unset values show the default, which may itself be null.
      if (value == null) {
        value = property.getDefaultValue();
      }
      DriverPropertyInfo pi = new DriverPropertyInfo(property.getKey(), value);
      pi.required = property.isRequired(properties);
      pi.description = messages.getString(property.getDescriptionMessageKey());
      property.getSupportedValues().ifPresent(choices -> pi.choices = choices.toArray(new String[choices.size()]));
      infos.add(pi);
    }
    return infos.toArray(new DriverPropertyInfo[infos.size()]);
  }

  /**
   * Retrieves this driver's major version number.
   *
   * @return This driver's major version number.
   */
  @Override
  public int getMajorVersion() {
    LOG.debug("getMajorVersion() called...");
    try {
      // Only bootstrap is needed for the version, so asking for it never builds the TLS or auth
      // clients.
      bootstrapInitialization();
    } catch (Exception exc) {
      LOG.error("driver initialization failed", exc);
    }
    return versionInfo.getDriverMajorVersion();
  }

  /**
   * Retrieves this driver's minor version number.
   *
   * @return This driver's minor version number.
   */
  @Override
  public int getMinorVersion() {
    LOG.debug("getMinorVersion() called...");
    try {
      bootstrapInitialization();
    } catch (Exception exc) {
      LOG.error("driver initialization failed", exc);
    }
    return versionInfo.getDriverMinorVersion();
  }

  /**
   *
   * Reports whether this driver is a genuine JDBC Compliant&trade; driver. A driver may only report <code>true</code>
   * here if it passes the JDBC compliance tests; otherwise it is required to return <code>false</code>. JDBC compliance
   * requires full support for the JDBC API and full support for SQL 92 Entry Level. It is expected that JDBC compliant
   * drivers will be available for all the major commercial databases. This method is not intended to encourage the
   * development of non-JDBC compliant drivers, but is a recognition of the fact that some vendors are interested in
   * using the JDBC API and framework for lightweight databases that do not support full database functionality, or for
   * special databases such as document information retrieval where a SQL implementation may not be feasible.
   *
   * @return <code>true</code> if this driver is JDBC Compliant; <code>false</code> otherwise.
   */
  @Override
  public boolean jdbcCompliant() {
    LOG.debug("jdbcCompliant() called...");
    return false;
  }

  /**
   * Not supported; throws a {@link SQLFeatureNotSupportedException} when called.
   *
   * @return Nothing; throws a {@link SQLFeatureNotSupportedException} when called.
   * @throws SQLFeatureNotSupportedException
   *           This method is not supported.
   * @see java.sql.Driver#getParentLogger()
   */
  @Override
  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    LOG.debug("getParentLogger() called...");
    throw new SQLFeatureNotSupportedException();
  }
}
