package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.org.apache.http.HeaderElement;
import com.branerix.idl.shaded.org.apache.http.message.BasicHeaderElement;
import com.branerix.idl.shaded.org.apache.http.message.BasicHeaderValueFormatter;
import com.branerix.idl.shaded.org.apache.http.message.HeaderValueFormatter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the configuration of a {@link QueryClientFactory} and client
 * instances.
 */
@SuppressWarnings("common-java:DuplicatedBlocks")
public class QueryClientConfiguration {
  static final String DEFAULT_TOKEN_REQUEST_PATH = "/DATAFABRIC/compassdbc/token";
  static final String TRANSPILER_BASE_URL_HEADER = "X-TranspilerBaseUrl";
  static final String TRANSPILER_AUTH_TOKEN_HEADER = "X-AuthToken";
  static final String QUERY_EXECUTOR_HEADER = "X-QueryExecutor";
  static final String TRANSPILER_PATH_PREFIX = "transpiler";
  static final String DEFAULT_QUERY_EXECUTOR = "datalake";
  static final String DEFAULT_OAUTH_CLIENT_ID = "no_authentication";
  static final String[] SUPPORTED_QUERY_EXECUTORS = new String[] {"datalake", "lakehouse" };
  /**
   * Zero means the first failed inactivity check is already enough to act.
   */
  static final int DEFAULT_SUPERVISOR_ALLOWED_CONSECUTIVE_INACTIVITY_CHECK_FAILURES = 0;
  /**
   * The default check interval is 90 seconds; the setters reject zero or negative values and keep
   * the current value.
   */
  static final Duration DEFAULT_SUPERVISOR_INACTIVITY_CHECK_INTERVAL = Duration.ofSeconds(90); // 1.5 minutes
  static final int DEFAULT_CHUNK_PULLER_CONSECUTIVE_RETRIES = 2;
  static final boolean DEFAULT_REQUEST_THROTTLING = false;
  static final boolean DEFAULT_OAUTH_METRICS_ENABLED = false;

  private final Logger log = LoggerFactory.getLogger(getClass());
  private String tokenRequestPath = DEFAULT_TOKEN_REQUEST_PATH;
  private String baseUrlHeader = TRANSPILER_BASE_URL_HEADER;
  private String authTokenHeader = TRANSPILER_AUTH_TOKEN_HEADER;
  private String pathPrefix = TRANSPILER_PATH_PREFIX;
  private String oauthClientIdFallback = DEFAULT_OAUTH_CLIENT_ID;
  private final Map<String, String> extraHeaders = new HashMap<>();
  private final Map<Class<?>, String> oauthClientIdMap = new HashMap<>();
  private final List<String> userAgentComponents = new ArrayList<>();
  /**
   * The default range size is ten million; setRangeSize throws on zero or negative, unlike the
   * setters that only log and ignore.
   */
  private long rangeSize = 10000000L;
  private int rangeChunkQueueSize = 2;
  /**
   * Matches one Accept-Language entry, such as "en-US;q=0.8": a primary tag, optional hyphenated
   * subtags, and an optional one-digit weight like "0.8". Because each part may be empty, an empty
   * entry also matches.
   */
  private static final String ACCEPT_LANGUAGE_REGEX = "([a-zA-Z0-9]*)(?:-([a-zA-Z0-9]*))*(?:;q=([0-9]\\.[0-9]))?";
  /**
   * The leading slash is optional and the rest may be empty, so "" and "/" are both accepted as
   * paths.
   */
  private static final String URL_PATH_REGEX = "/?([-a-zA-Z0-9@:%_+.~#?&/=]*)";
  /**
   * Allows only visible ASCII from '!' to '~' with no spaces. An empty name also matches.
   */
  private static final String HEADER_REGEX = "([\\x21-\\x7e]*)";
  private Duration supervisorInactivityCheckInterval = DEFAULT_SUPERVISOR_INACTIVITY_CHECK_INTERVAL;
  private int supervisorAllowedConsecutiveInactivityCheckFailures = DEFAULT_SUPERVISOR_ALLOWED_CONSECUTIVE_INACTIVITY_CHECK_FAILURES;
  private int chunkPullerConsecutiveRetries = DEFAULT_CHUNK_PULLER_CONSECUTIVE_RETRIES;
  private String queryExecutor = DEFAULT_QUERY_EXECUTOR;
  private boolean throttleRequest = DEFAULT_REQUEST_THROTTLING;
  private boolean oauthMetricsEnabled = DEFAULT_OAUTH_METRICS_ENABLED;

  /*
   * Locales for the Accept-Language header, used when no explicit header string
   * has been set. Each locale is written as its language tag.
   */
  private final List<Locale> locales = new ArrayList<>(Collections.singletonList(Locale.getDefault(Locale.Category.DISPLAY)));

  private Optional<String> acceptLanguage = Optional.empty();
  /**
   * Not final, because setCustomExecutors replaces the whole list with a new lowercased copy.
   */
  private List<String> customExecutors = new ArrayList<>();

  public QueryClientConfiguration() {
    // Uses this class's own package manifest title and version as the first User-Agent component,
    // when they are present.
    initializeDefaultUserAgent(getClass().getPackage());
  }

  /**
   * Lets a caller supply the package whose manifest seeds the User-Agent. A null package adds
   * nothing.
   */
  QueryClientConfiguration(Package packageForDefaultUserAgent) {
    initializeDefaultUserAgent(packageForDefaultUserAgent);
  }

  /**
   * Get the number of allowed consecutive retries for {@link ChunkPuller}
   *
   * @return the number of allowed consecutive retries
   */
  public int getChunkPullerConsecutiveRetries() {
    return chunkPullerConsecutiveRetries;
  }

  /**
   * Set the number of allowed consecutive retries for {@link ChunkPuller} to put
   * a chunk in the queue for the data consumer
   *
   * @param chunkPullerConsecutiveRetries the number of allowed consecutive
   *                                      retries - cannot be negative, default is
   *                                      {@link QueryClientConfiguration#DEFAULT_CHUNK_PULLER_CONSECUTIVE_RETRIES}
   */
  public void setChunkPullerConsecutiveRetries(int chunkPullerConsecutiveRetries) {
    // A negative value is logged and ignored, so the setting keeps its current value; the log
    // calls it the default, which is only true if it was never changed.
    if (chunkPullerConsecutiveRetries < 0) {
      log.warn(
          "Invalid value {} for ChunkPullerConsecutiveRetries, cannot be less than 0. Ignoring and using default of {}",
          chunkPullerConsecutiveRetries, DEFAULT_CHUNK_PULLER_CONSECUTIVE_RETRIES);
      return;
    }
    this.chunkPullerConsecutiveRetries = chunkPullerConsecutiveRetries;
  }

  /**
   * Get the number of allowed consecutive failed client inactivity checks before
   * the client inactivity client's thread interrupts the query, cancels it, and
   * closes the client.
   *
   * @return number of allowed consecutive failed client inactivity checks
   */
  public int getSupervisorAllowedConsecutiveInactivityCheckFailures() {
    return supervisorAllowedConsecutiveInactivityCheckFailures;
  }

  /**
   * Set the number of allowed consecutive failed client inactivity checks before
   * the client inactivity client's thread interrupts the query, cancels it, and
   * closes the client.
   *
   * @param supervisorAllowedConsecutiveInactivityCheckFailures number of allowed
   *                                                            consecutive failed
   *                                                            client inactivity
   *                                                            checks - cannot be
   *                                                            negative, default is
   *                                                            {@link QueryClientConfiguration#DEFAULT_SUPERVISOR_ALLOWED_CONSECUTIVE_INACTIVITY_CHECK_FAILURES}
   */
  public void setSupervisorAllowedConsecutiveInactivityCheckFailures(
      int supervisorAllowedConsecutiveInactivityCheckFailures) {
    if (supervisorAllowedConsecutiveInactivityCheckFailures < 0) {
      log.warn(
          "Invalid value {} for supervisorAllowedConsecutiveInactivityCheckFailures, cannot be less than 0. Ignoring and using default of {}",
          supervisorAllowedConsecutiveInactivityCheckFailures,
          DEFAULT_SUPERVISOR_ALLOWED_CONSECUTIVE_INACTIVITY_CHECK_FAILURES);
      return;
    }
    this.supervisorAllowedConsecutiveInactivityCheckFailures = supervisorAllowedConsecutiveInactivityCheckFailures;
  }

  /**
   * Get the supervisor client inactivity check interval. See
   * {@link QueryClientConfiguration#setSupervisorInactivityCheckInterval(Duration)}
   * for more information.
   *
   * @return the supervisor client inactivity check interval
   */
  public Duration getSupervisorInactivityCheckInterval() {
    return supervisorInactivityCheckInterval;
  }

  /**
   * Set the supervisor client inactivity check interval. Supervisor periodically
   * checks to see if the client thread is still active. If it is not, it has been
   * stalled. The supervisor will interrupt the thread, cancel the query, and close
   * the client.
   *
   * @param supervisorInactivityCheckInterval inactivity checker interval, cannot
   *                                          be equal or less than 0, default is
   *                                          {@link QueryClientConfiguration#DEFAULT_SUPERVISOR_INACTIVITY_CHECK_INTERVAL}
   */
  public void setSupervisorInactivityCheckInterval(Duration supervisorInactivityCheckInterval) {
    // A null Duration throws here before any check runs. Zero or negative values keep the current
    // interval.
    if (supervisorInactivityCheckInterval.isZero() || supervisorInactivityCheckInterval.isNegative()) {
      log.warn(
          "Invalid value {} for SupervisorInactivityCheckInterval, cannot be equal to or less than 0.  Ignoring and using default of {}",
          supervisorInactivityCheckInterval, DEFAULT_SUPERVISOR_INACTIVITY_CHECK_INTERVAL);
      return;
    }
    this.supervisorInactivityCheckInterval = supervisorInactivityCheckInterval;
  }

  /**
   * @see QueryClientConfiguration#setSupervisorInactivityCheckInterval(Duration)
   * @param supervisorInactivityCheckInterval inactivity checker interval in
   *                                          seconds, cannot be equal or less
   *                                          than 0, default is
   *                                          {@link QueryClientConfiguration#DEFAULT_SUPERVISOR_INACTIVITY_CHECK_INTERVAL}
   *                                          (converted to seconds)
   */
  public void setSupervisorInactivityCheckInterval(long supervisorInactivityCheckInterval) {
    if (supervisorInactivityCheckInterval <= 0) {
      log.warn(
          "Invalid value {} for SupervisorInactivityCheckInterval, cannot be equal to or less than 0. Ignoring and using default of {}",
          supervisorInactivityCheckInterval, DEFAULT_SUPERVISOR_INACTIVITY_CHECK_INTERVAL.getSeconds());
      return;
    }
    // The seconds overload converts, so 90 gives Duration.ofSeconds(90), the same as the default.
    this.supervisorInactivityCheckInterval = Duration.ofSeconds(supervisorInactivityCheckInterval);
  }

  /**
   * Sets the token request path to the provided value. This value will be
   * concatenated to the URL of your Transpiler service (e.g.,
   * <code>https://[your.transpiler.url]/DATAFABRIC/compassdbc/token</code>).
   * 
   * 
   * @param tokenRequestPath the token request path of your transpiler server
   */
  public void setTokenRequestPath(String tokenRequestPath) {
    // The whole string must match, not just part of it; a null argument throws from the matcher.
    Pattern pattern = Pattern.compile(URL_PATH_REGEX);
    Matcher matcher = pattern.matcher(tokenRequestPath);

    if (!matcher.matches()) {
      log.warn("Invalid value \"{}\" for TokenRequestPath, not a valid URL path. Ignoring and using default of \"{}\"",
          tokenRequestPath, DEFAULT_TOKEN_REQUEST_PATH);
      return;
    }

    this.tokenRequestPath = tokenRequestPath;
  }

  /**
   * Joins whatever parts exist with "/", for example title "client" and version "1.2" give
   * "client/1.2". If both are missing, nothing is added.
   */
  private void initializeDefaultUserAgent(Package packageForDefaultUserAgent) {
    List<String> pieces = new ArrayList<>();

    if (packageForDefaultUserAgent != null) {
      if (packageForDefaultUserAgent.getImplementationTitle() != null) {
        pieces.add(packageForDefaultUserAgent.getImplementationTitle());
      }
  
      if (packageForDefaultUserAgent.getImplementationVersion() != null) {
        pieces.add(packageForDefaultUserAgent.getImplementationVersion());
      }
    }

    if (!pieces.isEmpty()) {
      prependToUserAgent(String.join("/", pieces));
    }
  }

  /**
   * Gets the configured token request path.
   * 
   * @return the token request path
   */
  public String getTokenRequestPath() {
    return this.tokenRequestPath;
  }

  /**
   * Get the value of the base URL override header that will be included on all
   * requests.
   * 
   * @return the header name to use for the base URL override
   */
  public String getBaseUrlHeader() {
    return baseUrlHeader;
  }

  /**
   * Set the header name for the base URL override header to send with requests.
   * The default is {@value QueryClientConfiguration#TRANSPILER_BASE_URL_HEADER}
   * 
   * @param baseUrlHeader the header name
   */
  public void setBaseUrlHeader(String baseUrlHeader) {
    Pattern headerPattern = Pattern.compile(HEADER_REGEX);
    Matcher matcher = headerPattern.matcher(baseUrlHeader);

    if (!matcher.matches()) {
      log.warn("Invalid value \"{}\" for BaseUrlHeader, not a valid header format. Ignoring and using default of \"{}\"",
          baseUrlHeader, TRANSPILER_BASE_URL_HEADER);
      return;
    }

    this.baseUrlHeader = baseUrlHeader;
  }

  /**
   * Get the value for the header name containing the JWT authentication token.
   * 
   * @return the authentication token header name
   */
  public String getAuthTokenHeader() {
    return authTokenHeader;
  }

  /**
   * Set the header name to use to send the JWT token in all requests. The default
   * is "X-AuthToken".
   * 
   * @param authTokenHeader the header name to use for the JWT token
   */
  public void setAuthTokenHeader(String authTokenHeader) {
    Pattern headerPattern = Pattern.compile(HEADER_REGEX);
    Matcher matcher = headerPattern.matcher(authTokenHeader);

    if (!matcher.matches()) {
      log.warn(
          "Invalid value \"{}\" for AuthTokenHeader, not a valid header format. Ignoring and using default of \"{}\"",
          authTokenHeader, TRANSPILER_AUTH_TOKEN_HEADER);
      return;
    }

    this.authTokenHeader = authTokenHeader;
  }

  /**
   * Get the prefix for paths routed through the transpiler. Defaults to
   * "transpiler".
   * 
   * @return the path prefix
   */
  public String getPathPrefix() {
    return pathPrefix;
  }

  /**
   * Set the path prefix used as the first segment of paths routed through
   * transpiler.
   * 
   * @param pathPrefix the path prefix
   */
  public void setPathPrefix(String pathPrefix) {
    Pattern urlPattern = Pattern.compile(URL_PATH_REGEX);
    Matcher matcher = urlPattern.matcher(pathPrefix);

    if (!matcher.matches()) {
      log.warn("Invalid value \"{}\" for PathPrefix, not a valid URL path. Ignoring and using default of \"{}\"",
          pathPrefix, TRANSPILER_PATH_PREFIX);
      return;
    }

    this.pathPrefix = pathPrefix;
  }

  /**
   * A collection of additional HTTP headers that should be included in the
   * request.
   * 
   * @return A collection of headers.
   */
  public Map<String, String> getExtraHeaders() {
    // Returns the live map, so callers add headers by changing it directly; buildHeaders copies it
    // at call time.
    return extraHeaders;
  }

  /**
   * Adds to the beginning of the User-Agent string. If a provided value equals
   * an existing value then the value is not added to the list again.
   *
   * @param userAgentComponent the user agent component
   */
  public void prependToUserAgent(String userAgentComponent) {
    if (userAgentComponent == null || userAgentComponent.trim().isEmpty()) {
      return;
    }
    String value = userAgentComponent.trim();
    if (!userAgentComponents.contains(value)) {
      // Inserts at index 0, so the most recent prepend ends up first. A value already in the list
      // keeps its old position.
      userAgentComponents.add(0, value);
      log.debug("User agent components: {}", userAgentComponents);
    }
  }

  /**
   * Adds to the beginning of the User-Agent string. If a provided value equals
   * an existing value then the value is not added to the list again.
   *
   * @param name    the product name
   * @param version the product version, may be omitted
   */
  public void prependToUserAgent(String name, String version) {
    if (name == null || name.trim().isEmpty()) {
      return;
    }
    // name is checked for blank but not trimmed here; the trim happens in the one-argument
    // overload, after the version has been joined on.
    prependToUserAgent(generateUserAgentComponent(name, version));
  }

  /**
   * Appends to the end of the User-Agent string. If a provided values equals a
   * value that is already in the set then it is not added again.
   *
   * @param userAgentComponent the user agent component
   */
  public void appendToUserAgent(String userAgentComponent) {
    if (userAgentComponent == null || userAgentComponent.trim().isEmpty()) {
      return;
    }
    String value = userAgentComponent.trim();
    if (!userAgentComponents.contains(value)) {      
      userAgentComponents.add(value);
      log.debug("User agent components: {}", userAgentComponents);
    }
  }

  /**
   * Appends to the end of the User-Agent string. If a provided values equals a
   * value that is already in the set then it is not added again.
   *
   * @param name    the product name
   * @param version the product version, may be omitted
   */
  public void appendToUserAgent(String name, String version) {
    if (name == null || name.trim().isEmpty()) {
      return;
    }
    appendToUserAgent(generateUserAgentComponent(name, version));
  }

  /**
   * A version that is null or blank is dropped, so ("tool", " ") gives "tool", while ("tool", "2")
   * gives "tool/2".
   */
  private String generateUserAgentComponent(String name, String version) {
    String component = name;
    if (version != null && !version.trim().isEmpty()) {
      component += "/" + version;
    }
    return component;
  }

  /**
   * Returns the full User-Agent string.
   *
   * @return The User-Agent string.
   */
  public String getUserAgent() {
    if (this.userAgentComponents.isEmpty()) {
      // Null rather than an empty string, so buildHeaders leaves the User-Agent header out
      // entirely.
      return null;
    }
    return String.join(" ", this.userAgentComponents);
  }

  /**
   * Sets the locales for the HTTP Accept-Language header.
   *
   * @param locales a collection of locales to be set for headers
   */
  public void setAcceptLanguage(Collection<Locale> locales) {
    // Clearing first means a null or empty collection removes every locale, and the
    // Accept-Language header is then dropped unless an explicit string is set.
    this.locales.clear();

    if (locales != null) {
      this.locales.addAll(locales);
    }
  }

  /**
   * Sets the list of locales for the HTTP Accept-Language header.
   *
   * @param acceptLanguage Accept-Language header string
   */
  public void setAcceptLanguage(String acceptLanguage) {
    if (acceptLanguage != null) {
      Pattern regex = Pattern.compile(ACCEPT_LANGUAGE_REGEX);
      // Each comma-separated entry is trimmed and must match the whole pattern. One bad entry
      // rejects the whole string and keeps the previous value.
      String[] languages = acceptLanguage.split(",");

      for (String language : languages) {
        language = language.trim();
        Matcher matcher = regex.matcher(language);

        if (!matcher.matches()) {
          log.warn(
              "\"{}\" does not meet the format specification for the Accept-Language header, ignoring. Please refer to https://tools.ietf.org/html/rfc7231#section-5.3.5",
              acceptLanguage);
          return;
        }
      }
    }

    // Passing null clears an explicit header, so the value falls back to being built from locales.
    this.acceptLanguage = Optional.ofNullable(acceptLanguage);
  }

  /**
   * The Accept-Language header string
   * 
   * @return the Accept-Language header string
   */
  public String getAcceptLanguageHeaderValue() {
    // An explicit header string always wins over the locale list.
    if (this.acceptLanguage.isPresent()) {
      return this.acceptLanguage.get();
    }
    // If no locales set then return null and omit Accept-Language header
    if (this.locales.isEmpty()) {
      return null;
    }
    HeaderValueFormatter formatter = new BasicHeaderValueFormatter();
    // Each locale becomes a bare element with no value or parameters, so US English and French
    // give "en-US, fr".
    HeaderElement[] elements = this.locales.stream().map(l -> new BasicHeaderElement(l.toLanguageTag(), null))
        .toArray(HeaderElement[]::new);
    return formatter.formatElements(null, elements, false).toString();
  }

  /**
   * Gets the client's range size.
   *
   * @return the range size
   */
  public long getRangeSize() {
    return this.rangeSize;
  }

  /**
   * Sets the range size for the client.
   *
   * @param rangeSize the range size (must be positive)
   */
  public void setRangeSize(long rangeSize) {
    if (rangeSize <= 0) {
      throw new IllegalArgumentException("range size must be greater than zero");
    }
    this.rangeSize = rangeSize;
  }

  /**
   * Gets the range chunk queue size
   *
   * @return the range chunk queue size.
   */
  public int getRangeChunkQueueSize() {
    return this.rangeChunkQueueSize;
  }

  /**
   * Sets the range chunk queue size. The value must be positive.
   *
   * @param rangeChunkQueueSize the queue size
   */
  public void setRangeChunkQueueSize(int rangeChunkQueueSize) {
    if (rangeChunkQueueSize <= 0) {
      throw new IllegalArgumentException("Range chunk queue size must be at least one");
    }
    this.rangeChunkQueueSize = rangeChunkQueueSize;
  }

  /**
   * Set the query executor. This value will specify query execution in an
   * environment where multiple executors are supported. Unknown executors are
   * logged but still set.
   * 
   * @param queryExecutor Query execution backend
   */
  public void setQueryExecutor(String queryExecutor) {
    // Lowercased before the check, so "Datalake" counts as supported. A null argument throws here.
    queryExecutor = queryExecutor.toLowerCase();
    if (!Arrays.asList(SUPPORTED_QUERY_EXECUTORS).contains(queryExecutor) && !customExecutors.contains(queryExecutor)) {
      log.warn("\"{}\" is not one of the supported execution backends: {}", queryExecutor,
          Arrays.toString(SUPPORTED_QUERY_EXECUTORS));
    }
    // Stored even when unrecognized; the warning is the only effect of the check.
    this.queryExecutor = queryExecutor;
  }

  /**
   * The query executor currently configured.
   *
   * @return Query execution backend
   */
  public String getQueryExecutor() {
    return this.queryExecutor;
  }

  /**
   * The default query execution backend
   * 
   * @return String of the default query executor
   */
  public String getDefaultQueryExecutor() {
    return DEFAULT_QUERY_EXECUTOR;
  }

  /**
   * @return list of supported query executors
   */
  public String[] getSupportedQueryExecutors() {
    // Returns the shared static array, so a change made through it affects every instance.
    return SUPPORTED_QUERY_EXECUTORS;
  }

  /**
   * Gets currently configured custom executors
   * 
   * @return List of configured custom executors
   */
  public List<String> getCustomExecutors() {
    // Returns the live list; adding to it has the same effect as addCustomExecutor, without the
    // lowercasing.
    return customExecutors;
  }

  /**
   * Set custom query executors. These will be allowed in addition to the
   * supported query executors.
   * 
   * @param customExecutors List of custom executors
   */
  public void setCustomExecutors(List<String> customExecutors) {
    // Copies and lowercases, so later changes to the caller's list do not carry over; a null list
    // or null entry throws.
    this.customExecutors = customExecutors.stream().map(String::toLowerCase).collect(Collectors.toList());
  }

  /**
   * Add a custom query executor
   * 
   * @param executor The executor to add
   */
  public void addCustomExecutor(String executor) {
    this.customExecutors.add(executor.toLowerCase());
  }

  /**
   * Construct additional headers
   * 
   * @return Map of headers
   */
  public Map<String, String> buildHeaders() {
    // Starts from a copy of the extra headers, so computed User-Agent and Accept-Language values
    // override extra entries with the same exact key.
    Map<String, String> headers = new HashMap<>(this.getExtraHeaders());

    String userAgent = this.getUserAgent();
    if (userAgent != null) {
      headers.put("User-Agent", userAgent);
    }
    String acceptLanguageHeader = this.getAcceptLanguageHeaderValue();
    if (acceptLanguageHeader != null) {
      headers.put("Accept-Language", acceptLanguageHeader);
    }

    return headers;
  }

  @Override
  public String toString() {
    return String.format(
        "%s [tokenRequestPath=%s, authTokenHeader=%s, baseUrlHeader=%s, pathPrefix=%s, extraHeaders=%s, acceptLanguage=%s, locales=%s, userAgent=%s, rangeSize=%d, rangeChunkQueueSize=%d, ChunkPullerConsecutiveRetries=%d, supervisorInactivityCheckInterval=%s, supervisorAllowedConsecutiveInactivityCheckFailures=%d, requestThrottlingEnabled=%b, oauthClientIdFallback=%s, oauthClientMapping=%s oauthClientMetricsEnabled=%b]",
        this.getClass().getSimpleName(), this.getTokenRequestPath(), this.getAuthTokenHeader(), this.getBaseUrlHeader(),
        this.getPathPrefix(), this.getExtraHeaders(), this.acceptLanguage, this.locales, this.getUserAgent(),
        this.getRangeSize(), this.getRangeChunkQueueSize(), this.getChunkPullerConsecutiveRetries(),
        this.getSupervisorInactivityCheckInterval().toString(),
        this.getSupervisorAllowedConsecutiveInactivityCheckFailures(), this.requestThrottlingEnabled(),
        this.getOauthClientId(), this.oauthClientIdMap, this.isOauthMetricsEnabled());

  }

  /**
   * Returns whether the client has been set to throttle requests
   * 
   * @return boolean of request throttling
   */
  public boolean requestThrottlingEnabled() {
    return throttleRequest;
  }

  /**
   * Set the client to throttle requests or not
   * 
   * @param throttleRequest to set client to throttle or not to throttle requests
   */
  public void setThrottleRequest(boolean throttleRequest) {
    this.throttleRequest = throttleRequest;
  }

  /**
   * The fallback OAuth client ID
   * 
   * @return the fallback OAuth client ID
   */
  public String getOauthClientId() {
    return oauthClientIdFallback;
  }

  /**
   * The OAuth client ID for the given class
   * 
   * @param clazz the class to get the OAuth client ID for
   * @return the OAuth client ID mapped to the provided class, or the fallback
   */
  public String getOauthClientId(Class<?> clazz) {
    // A class mapped to null, or not mapped at all, falls back to the fallback client ID.
    return oauthClientIdMap.get(clazz) != null ? oauthClientIdMap.get(clazz) : getOauthClientId();
  }

  /**
   * Add a mapping for the provided class in this client to the given OAuth client
   * ID
   * 
   * @param clazz the class in this client to provide the OAuth client ID for
   * @param id    the OAuth client ID to associate with the class
   */
  public void addOauthClientIdMapping(Class<?> clazz, String id) {
    oauthClientIdMap.put(clazz, id);
  }

  /**
   * Set the fallback OAuth client ID to authenticate against
   * 
   * @param oauthClientId The OAuth client ID
   */
  public void setOauthClientId(String oauthClientId) {
    this.oauthClientIdFallback = oauthClientId;
  }

  /**
   * Whether OAuth metrics are enabled
   *
   * @return whether OAuth metrics are enabled
   */
  public boolean isOauthMetricsEnabled() {
    return oauthMetricsEnabled;
  }

  /**
   * Enable or disable OAuth metrics
   *
   * @param oauthMetricsEnabled enable or disable OAuth metrics
   */
  public void setOauthMetricsEnabled(boolean oauthMetricsEnabled) {
    this.oauthMetricsEnabled = oauthMetricsEnabled;
  }
}
