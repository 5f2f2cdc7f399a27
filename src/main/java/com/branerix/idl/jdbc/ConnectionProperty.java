package com.branerix.idl.jdbc;

import com.branerix.dmp.common.query.client.QueryClientConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * An enumeration of each expected or understood connection property.
 */
enum ConnectionProperty {
  /**
   * Each constant's key is the name accepted in the URL or Properties. The constant name is used
   * only for the description message key, so renaming a constant means renaming its message.
   */
  ASSUME_ROLE("assumeRole"),
  ASSUME_ROLE_REGION("assumeRole.region"),
  /**
   * An empty string among the supported values makes a blank value one of the listed choices. The
   * list keeps declaration order and any duplicates.
   */
  AUTH("auth", options -> options.supportedValues("", "none", "deviceToken")),
  CHUNK_PULLER_CONSECUTIVE_RETRIES("query.client.ChunkPullerConsecutiveRetries"),
  DEVELOPMENT("development", options -> options.supportedValues("true", "false").hidden().defaultValue("false")),
  ION_API_CREDENTIALS("ionApiCredentials", Options::sensitive),
  LOCALE_SEARCH_LIST("localeSearchList"),
  METADATA_REFRESH_INTERVAL("metadataRefreshInterval", options -> options.defaultValue("PT10M").hidden()),
  PASSWORD("password", Options::sensitive),
  /**
   * Resolved once, when the enum is initialized, from a fresh QueryClientConfiguration.
   * TOKEN_REQUEST_PATH's default is resolved the same way.
   */
  QUERY_EXECUTOR("queryExecutor", options -> options.supportedValues(new QueryClientConfiguration().getSupportedQueryExecutors())),
  REQUEST_RETRIES("requestRetries", options -> options.hidden().defaultValue("10")),
  REQUEST_RETRY_INITIAL_DELAY("requestRetryInitialDelay", options -> options.defaultValue("PT0.5S").hidden()),
  REQUEST_RETRY_MAX_DELAY("requestRetryMaxDelay", options -> options.defaultValue("PT60S").hidden()),
  REQUEST_THROTTLING("requestThrottling", options -> options.supportedValues("true", "false").defaultValue("true").hidden()),
  SUPERVISOR_ALLOWED_CONSECUTIVE_INACTIVITY_CHECK_FAILURES("query.client.supervisorAllowedConsecutiveInactivityCheckFailures"),
  SUPERVISOR_INACTIVITY_CHECK_INTERVAL("query.client.supervisorInactivityCheckInterval"),
  TENANT("tenant"),
  TLS("tls", options -> options.supportedValues("", "none")),
  TOKEN("token"),
  TOKEN_REQUEST_PATH("tokenRequestPath", options -> options.defaultValue(new QueryClientConfiguration().getTokenRequestPath())),
  TRANSPILER_PATH_PREFIX("transpiler.pathPrefix"),
  USER("user"),
  VIOLATE_JDBC_CONNECTION_CLOSE("violateJdbcConnectionClose", options -> options.supportedValues("", "false", "true"));

  private final String key;
  private final Options options;

  static {
    // This is set here rather than in ASSUME_ROLE's options lambda because TENANT and USER are
    // constructed later and would still be null while ASSUME_ROLE is built. This block runs after
    // every constant exists.
    ASSUME_ROLE.options.alsoRequires(TENANT, USER);
  }

  ConnectionProperty(String key) {
    this(key, new Options());
  }

  ConnectionProperty(String key, Options options) {
    // Blank keys are rejected, so getKey never returns null or whitespace only.
    if (key == null || key.trim().isEmpty()) {
      throw new IllegalArgumentException("Key must not be empty");
    }
    this.key = key;
    this.options = Objects.requireNonNull(options, "Options must be provided");
  }

  ConnectionProperty(String key, Consumer<Options> optionsConsumer) {
    // Chains to the one-argument constructor first so that options already holds a fresh Options
    // when the consumer mutates it. A null consumer leaves every default in place.
    this(key);
    if (optionsConsumer != null) {
      optionsConsumer.accept(options);
    }
  }

  /**
   * Retrieve the key for the property.
   *
   * @return the key; never null
   */
  public String getKey() {
    return key;
  }

  /**
   * Return the key used to look up the message describing the property.
   *
   * @return the message key; never null
   */
  public String getDescriptionMessageKey() {
    // For example, PASSWORD gives "connectionProperty.PASSWORD.description".
    return "connectionProperty." + name() + ".description";
  }

  /**
   * Return the default value if one of the properties is not specified.
   *
   * @return the default value; null if there is no default
   */
  public String getDefaultValue() {
    return options.defaultValue;
  }

  /**
   * Retrieve the list of supported values, if one is constrained.
   *
   * @return the list of supported values, or empty if there is no constraint
   */
  public Optional<List<String>> getSupportedValues() {
    // An empty list means unconstrained, so a property declared without supported values reports
    // Optional.empty rather than an empty list.
    if (options.supportedValues == null || options.supportedValues.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(Collections.unmodifiableList(options.supportedValues));
  }

  /**
   * Determine whether this property is sensitive.
   *
   * @return true if sensitive, or false otherwise
   */
  public boolean isSensitive() {
    return options.isSensitive();
  }

  /**
   * Determine whether this property is hidden.
   *
   * @return true if hidden, or false otherwise
   */
  public boolean isHidden() {
    return options.isHidden();
  }

  /**
   * Get the set of properties that are required if this property is supplied. This is the inverse of
   * {@link #isRequired(ConnectionProperties)} without any consideration for how it is specified.
   *
   * @return the set of related properties; never null but possibly empty
   * @see #isRequired(ConnectionProperties)
   */
  public Set<ConnectionProperty> getAlsoRequires() {
    return Collections.unmodifiableSet(options.alsoRequires);
  }

  /**
   * Determine whether this property is required, given the specified connection properties as to whether another has been
   * specified.
   *
   * @param properties the provided connection properties; may not be null
   * @return true if this property is required, or false if it is not
   */
  public boolean isRequired(ConnectionProperties properties) {
    // True when any present property lists this one in its alsoRequires. For example, TENANT and
    // USER become required once assumeRole is supplied. Presence is judged by getOptionalProperty
    // alone.
    return Arrays.asList(ConnectionProperty.values())
        .stream()
        .filter(other -> other.getAlsoRequires().contains(this)) // no need to optimize as both are small sets
        .filter(other -> properties.getOptionalProperty(other).isPresent())
        .findAny()
        .isPresent();
  }

  /**
   * Return the set of properties whose values are sensitive.
   *
   * @return the set of sensitive properties; never null
   */
  public static Set<ConnectionProperty> getSensitiveProperties() {
    // Rebuilt on every call. With the constants above this is PASSWORD and ION_API_CREDENTIALS,
    // giving the keys "password" and "ionApiCredentials".
    return Arrays.asList(values())
        .stream()
        .filter(ConnectionProperty::isSensitive)
        .collect(Collectors.toSet());
  }

  /**
   * Return the set of keys for properties whose values are sensitive.
   *
   * @return the set of keys of sensitive properties; never null
   */
  public static Set<String> getSensitiveKeys() {
    return getSensitiveProperties()
        .stream()
        .map(p -> p.getKey())
        .collect(Collectors.toSet());
  }

  /**
   * Its setters are called only by the enum constructors and the static block, so the values are
   * fixed once the enum is initialized.
   */
  private static class Options {
    private boolean sensitive;
    private boolean hidden;
    private String defaultValue;
    private final List<String> supportedValues = new ArrayList<>();
    /**
     * A set, so repeating a dependency has no effect, whereas supportedValues is a list and keeps
     * duplicates.
     */
    private final Set<ConnectionProperty> alsoRequires = new HashSet<>();

    // not publicly visible, but otherwise fluent
    private boolean isSensitive() {
      return sensitive;
    }

    private Options sensitive() {
      this.sensitive = true;
      return this;
    }

    private Options defaultValue(String defaultValue) {
      this.defaultValue = defaultValue;
      return this;
    }

    private Options supportedValues(String... values) {
      supportedValues.addAll(Arrays.asList(values));
      return this;
    }

    private Options alsoRequires(ConnectionProperty... properties) {
      alsoRequires.addAll(Arrays.asList(properties));
      return this;
    }

    private Options hidden() {
      this.hidden = true;
      return this;
    }

    private boolean isHidden() {
      return hidden;
    }
  }
}
