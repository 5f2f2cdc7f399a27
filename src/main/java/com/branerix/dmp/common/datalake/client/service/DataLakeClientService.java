/*
 * Client for a data lake HTTP API in which every public call follows the same path: buildRequest
 * fills the Api's URL template with tenant and user, the Api's OAuth configuration picks the
 * OAuthClient by authentication client id, the request is sent and waited on, and the Response is
 * mapped. JSON bodies are read with the injected ObjectMapper, and error bodies are logged through
 * logResponse. The two availability checks return false on any failure; purgeByIDs returns false
 * on a non-success status; the other calls throw RuntimeException. streamEntities returns either a
 * single one-record page or a lazy chain of spliterators built with ChainedSpliterator and
 * MultiPageSpliteratorSupplier.
 */
package com.branerix.dmp.common.datalake.client.service;

import com.branerix.dmp.common.datalake.client.Api;
import com.branerix.dmp.common.datalake.client.ApiOAuthConfiguration;
import com.branerix.dmp.common.datalake.client.DataLakeClientPropertyConfiguration;
import com.branerix.dmp.common.datalake.client.DataLakeMultipartSpliterator;
import com.branerix.dmp.common.datalake.client.model.DataLakeApiFilter;
import com.branerix.dmp.common.datalake.client.model.DataLakeObject;
import com.branerix.dmp.common.datalake.client.model.ListResult;
import com.branerix.dmp.common.datalake.client.model.ListTablesResponse;
import com.branerix.dmp.common.datalake.client.model.LocaleSelections;
import com.branerix.dmp.common.datalake.client.model.MarkCorruptRequest;
import com.branerix.dmp.common.datalake.client.model.MarkCorruptResponse;
import com.branerix.dmp.common.datalake.client.model.PurgeRequest;
import com.branerix.dmp.common.datalake.client.model.StreamEntitiesRequest;
import com.branerix.dmp.common.oauth.client.AuthenticationClientManager;
import com.branerix.dmp.common.oauth.client.OAuthClient;
import com.branerix.dmp.common.oauth.client.OAuthRequest;
import com.branerix.dmp.common.oauth.client.OAuthRequestTemplate;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.branerix.idl.shaded.javax.inject.Inject;
import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.core.MediaType;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;
import com.branerix.idl.shaded.org.springframework.stereotype.Service;

import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
public class DataLakeClientService {
  private static final Logger LOG = LoggerFactory.getLogger(DataLakeClientService.class);

  private AuthenticationClientManager authenticationClientManager;
  private DataLakeClientPropertyConfiguration dataLakeClientPropertyConfiguration;
  private ObjectMapper objectMapper;

  /**
   * Only the configuration is null-checked; the client manager and mapper are stored as given and
   * first used when a call is made.
   */
  @Inject
  public DataLakeClientService(DataLakeClientPropertyConfiguration dataLakeClientPropertyConfiguration,
      AuthenticationClientManager authenticationClientManager, ObjectMapper objectMapper) {
    this.dataLakeClientPropertyConfiguration =
        Objects.requireNonNull(dataLakeClientPropertyConfiguration);
    this.authenticationClientManager = authenticationClientManager;
    this.objectMapper = objectMapper;
  }

  /**
   * Each caller passes the client id configured for its own Api, so different endpoints can
   * authenticate through different clients.
   */
  private OAuthClient getOAuthClient(String authenticationClientId) {
    return authenticationClientManager.getClient(authenticationClientId);
  }

  /**
   * Returns the name of each document in the LIST_TABLES response. A non-success status, or a
   * success whose media type is not JSON-compatible, has its body logged here directly and ends in
   * the RuntimeException after the try; parse and transport exceptions are wrapped by the catch.
   */
  public List<String> listTables(final DataLakeIdentity identity, String type) {
    LOG.info("listTables({}, {}) called...", identity, type);

    try {
      Api api = Api.LIST_TABLES;
      OAuthRequest request = buildRequest(api, identity).addUnencodedPlaceHolderValue("type", type).get();

      ApiOAuthConfiguration apiOAuthConfiguration = dataLakeClientPropertyConfiguration.getApiOAuthConfiguration(api);
      Response response = getOAuthClient(apiOAuthConfiguration.getAthenticationClientId())
          .makeRequestAndWaitForResponse(null, request, apiOAuthConfiguration.getOAuthConfiguration());

      // Both tests must pass; a success status with another media type is handled like an error.
      if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL
          && MediaType.APPLICATION_JSON_TYPE.isCompatible(response.getMediaType())) {
        ListTablesResponse results =
            objectMapper.readValue(response.readEntity(String.class), ListTablesResponse.class);

        List<String> tables = results.getDocuments().stream()
            .map(entry -> entry.getName()).collect(Collectors.toList());
        LOG.debug("Results:  {}", tables);

        return tables;
      }

      final String errorResponse = response.readEntity(String.class);
      LOG.error("listTables() error response:  {}", errorResponse);
    } catch (Exception exc) {
      LOG.error("listTables() failed.", exc);
      throw new RuntimeException("listTables() failed.", exc);
    }
    // This throw sits outside the try, so the catch above does not wrap it a second time.
    throw new RuntimeException("listTables() failed.");
  }

  /**
   * Returns the raw DESCRIBE body without parsing it. The exception thrown for a non-success
   * status lands in the catch below and is rethrown as a new RuntimeException with the same
   * message.
   */
  public String getJsonSchema(final DataLakeIdentity identity, String entityName) {
    LOG.info("getJsonSchema({}, {}) called...", identity, entityName);
    String stringResponse;

    try {
      Api api = Api.DESCRIBE;
      OAuthRequest request =
          buildRequest(api, identity).addUnencodedPlaceHolderValue("entityName", entityName).get();

      ApiOAuthConfiguration apiOAuthConfiguration = dataLakeClientPropertyConfiguration.getApiOAuthConfiguration(api);
      Response response = getOAuthClient(apiOAuthConfiguration.getAthenticationClientId())
          .makeRequestAndWaitForResponse(null, request, apiOAuthConfiguration.getOAuthConfiguration());

      if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
        final String errorResponse = logResponse(LOG, response);
        throw new RuntimeException("getJsonSchema() failed. " + errorResponse);
      }

      stringResponse = response.readEntity(String.class);
    } catch (Exception exc) {
      LOG.error("getJsonSchema() failed. {}", exc.getMessage(), exc);
      throw new RuntimeException(exc.getMessage(), exc);
    }

    return stringResponse;
  }

  /**
   * True only when PING succeeds and its body equals the JSON string "OK" including the double
   * quotes, compared ignoring case; a body of OK without quotes gives false. Every other outcome,
   * exceptions included, gives false.
   */
  public boolean isAvailable(final DataLakeIdentity identity) {
    LOG.info("isAvailable({}) called...", identity);

    try {
      Api api = Api.PING;
      OAuthRequest request = buildRequest(api, identity).get();

      ApiOAuthConfiguration apiOAuthConfiguration = dataLakeClientPropertyConfiguration.getApiOAuthConfiguration(api);
      Response response = getOAuthClient(apiOAuthConfiguration.getAthenticationClientId())
          .makeRequestAndWaitForResponse(null, request, apiOAuthConfiguration.getOAuthConfiguration());

      if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
        final String pingResponse = response.readEntity(String.class);
        LOG.debug("PING datalakeapi... {}", pingResponse);
        return "\"OK\"".equalsIgnoreCase(pingResponse);
      } else {
        logResponse(LOG, response);
      }
    } catch (Exception exc) {
      LOG.error("isAvailable() failed.", exc);
      // Swallow the exception; the endpoint is treated as not available
    }

    return false;
  }

  /**
   * Reads the body once as a String and logs it at error level. When the body is an empty string,
   * a summary built from the status code and reason phrase is used instead, e.g. "status: 503
   * reason: Service Unavailable". Callers use the returned text in their own messages instead of
   * reading the entity again.
   */
  private String logResponse(Logger log, Response response) {
    String errorResponse = response.readEntity(String.class);
    if (errorResponse != null && errorResponse.isEmpty()) {
      int code = response.getStatus();
      String reason = "";
      if (response.getStatusInfo() != null) {
        reason = response.getStatusInfo().getReasonPhrase();
      }
      errorResponse = "status: " + code + " reason: " + reason;
    }
    log.error("Error response: {}", errorResponse);
    return errorResponse;
  }

  /**
   * Works like isAvailable, except that the success body must be 1 with no quotes.
   */
  public boolean isDataCatalogAvailable(final DataLakeIdentity identity) {
    LOG.info("isDataCatalogAvailable({}) called...", identity);

    try {
      Api api = Api.PING_DATACATALOG;
      OAuthRequest request = buildRequest(api, identity).get();

      ApiOAuthConfiguration apiOAuthConfiguration = dataLakeClientPropertyConfiguration.getApiOAuthConfiguration(api);
      Response response = getOAuthClient(apiOAuthConfiguration.getAthenticationClientId())
          .makeRequestAndWaitForResponse(null, request, apiOAuthConfiguration.getOAuthConfiguration());

      if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
        final String pingResponse = response.readEntity(String.class);
        LOG.debug("PING datacatalog... {}", pingResponse);
        return "1".equalsIgnoreCase(pingResponse);
      } else {
        logResponse(LOG, response);
      }
    } catch (Exception exc) {
      LOG.error("isDataCatalogAvailable() failed.", exc);
      // Swallow the exception; the endpoint is treated as not available
    }

    return false;
  }

  /**
   * entityName goes verbatim inside single quotes, e.g. Orders gives the filter dl_document_name
   * eq 'Orders'; the sort returns the newest dl_document_date first.
   */
  public ListResult getAllForEntity(final DataLakeIdentity identity, String entityName) {
    LOG.info("getAllForEntity({}, {}) called...", identity, entityName);
    String filter = "dl_document_name eq '" + entityName + "'";
    String sort = "dl_document_date:desc";

    return listFromIndex(identity, filter, sort);
  }

  /**
   * Sends filter and sort to the LIST Api and parses a JSON body into ListResult. Non-success or
   * non-JSON responses are logged through logResponse and end in the RuntimeException after the
   * try; exceptions raised inside the try are wrapped instead.
   */
  public ListResult listFromIndex(final DataLakeIdentity identity, String filter, String sort) {
    LOG.info("getAllForEntity() listFromIndex({}, {}, {}) called...", identity, filter, sort);
    Objects.requireNonNull(identity, "A DataLakeIdentity instance must be provided");

    try {
      Api api = Api.LIST;
      OAuthRequest request = buildRequest(api, identity)
          .addUnencodedPlaceHolderValue("filter", filter)
          .addUnencodedPlaceHolderValue("sort", sort).get();

      ApiOAuthConfiguration apiOAuthConfiguration = dataLakeClientPropertyConfiguration.getApiOAuthConfiguration(api);
      Response response = getOAuthClient(apiOAuthConfiguration.getAthenticationClientId())
          .makeRequestAndWaitForResponse(null, request, apiOAuthConfiguration.getOAuthConfiguration());

      if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL
          && MediaType.APPLICATION_JSON_TYPE.isCompatible(response.getMediaType())) {
        ListResult results =
            objectMapper.readValue(response.readEntity(String.class), ListResult.class);
        LOG.debug("Results:  {}", results);
        return results;
      } else {
        logResponse(LOG, response);
      }

    } catch (Exception exc) {
      LOG.error("getAllForEntity() failed.", exc);
      throw new RuntimeException("getAllForEntity() failed", exc);
    }

    throw new RuntimeException("getAllForEntity() failed.");
  }

  /**
   * limitTo1 defaults to true, so only the newest matching object is streamed.
   */
  public Stream<DataLakeObject> streamEntities(final DataLakeIdentity identity, String entityName) {
    return streamEntities(identity, entityName, true);
  }

  public Stream<DataLakeObject> streamEntities(final DataLakeIdentity identity, String entityName,
      boolean limitTo1) {
    LOG.info("streamEntities({}, {}, {}) called...", identity, entityName, limitTo1);
    DataLakeApiFilter dataLakeApiFilter = new DataLakeApiFilter(entityName);
    final String sort = "dl_document_date:desc";

    return streamEntities(identity, dataLakeApiFilter, sort, limitTo1);
  }

  /**
   * With limitTo1, page 1 with one record is requested and the single HTTP call is made before
   * this method returns. Otherwise ChainedSpliterator draws spliterators from a
   * MultiPageSpliteratorSupplier built on this service and request. Its constructor makes the
   * first supplier call at once; later calls happen only as the stream is consumed.
   */
  public Stream<DataLakeObject> streamEntities(final DataLakeIdentity identity,
      final DataLakeApiFilter filter, final String sort, boolean limitTo1) {
    LOG.info("streamEntities({}, {}, {}, {}) called...", identity, filter, sort, limitTo1);

    final StreamEntitiesRequest request = new StreamEntitiesRequest()
        .withIdentity(identity)
        .withFilter(filter)
        .withSort(sort);

    if (limitTo1) {
      request.setPage(1);
      request.setRecords(1);
      return StreamSupport.stream(streamEntities(request), false);
    }

    // getExactSizeIfKnown returns -1 when the size is unknown, so the chain ends only at a
    // spliterator that reports an exact size of zero.
    final Spliterator<DataLakeObject> spliterator =
        new ChainedSpliterator<>(
            new MultiPageSpliteratorSupplier(this, request),
            s -> s.getExactSizeIfKnown() == 0);

    return StreamSupport.stream(spliterator, false);
  }

  /**
   * Makes one STREAM call and returns a spliterator over the multipart response, or an empty one
   * when the service flags no results. The three warnings only log; the request is still sent as
   * given. No catch is present, so exceptions from the HTTP call reach the caller unwrapped.
   */
  public Spliterator<DataLakeObject> streamEntities(final StreamEntitiesRequest request) {
    LOG.info("streamEntities({}) called...", request);
    Objects.requireNonNull(request, "StreamEntitiesRequest is required");
    Objects.requireNonNull(request.getIdentity(), "Request must contain a DataLakeIdentity");

    if (request.getPage() != null && request.getRecords() == null) {
      LOG.warn(
          "When paging it is strongly recommended to provide how many records to provide per page.  Otherwise the page size is unknown.");
    }

    if (request.getRecords() != null && request.getRecords() > 100) {
      LOG.warn(
          "There appears to be a hardcoded limit of 100 records per request.  The current size of {} will likely fail.",
          request.getRecords());
    }

    // The start position is page times records, e.g. page 101 with 100 records gives 10100 and
    // logs the warning.
    if (request.getPage() != null
        && request.getRecords() != null
        && request.getPage() * request.getRecords() > 10000) {
      LOG.warn(
          "Requesting a start position greater than 10000 is expected to fail.  page={} records={} start position={}",
          request.getPage(), request.getRecords(),
          request.getPage() * request.getRecords());
    }

    Api api = Api.STREAM;
    OAuthRequest.Builder requestBuilder = buildRequest(api, request.getIdentity());

    // The built request's template is wrapped in a new OAuthRequestTemplate so the optional page
    // and records components can be appended before a new builder is made from it.
    OAuthRequestTemplate template =
        new OAuthRequestTemplate(requestBuilder.get().getTemplate());

    if (request.getPage() != null) {
      template.addAdditionalComponent("&page={page}");
    }
    if (request.getRecords() != null) {
      template.addAdditionalComponent("&records={records}");
    }

    // The new builder starts from the extended template, so the values already bound by
    // buildRequest, such as tenantId and user, are re-applied from the first builder's placeholder
    // map before filter and sort are added.
    requestBuilder = template.buildRequest()
        .withUnencodedPlaceHolderValues(requestBuilder.get().getPlaceHolders().toSingleValueMap())
        .addUnencodedPlaceHolderValue("filter", request.getFilterString())
        .addUnencodedPlaceHolderValue("sort", request.getSort());

    if (request.getPage() != null) {
      requestBuilder = requestBuilder.addUnencodedPlaceHolderValue("page",
          request.getPage().toString());
    }

    if (request.getRecords() != null) {
      requestBuilder = requestBuilder.addUnencodedPlaceHolderValue("records",
          request.getRecords().toString());
    }

    ApiOAuthConfiguration apiOAuthConfiguration = dataLakeClientPropertyConfiguration.getApiOAuthConfiguration(api);
    Response response = getOAuthClient(apiOAuthConfiguration.getAthenticationClientId())
        .makeRequestAndWaitForResponse(null, requestBuilder.get(),
            apiOAuthConfiguration.getOAuthConfiguration());

    if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
      // An absent header gives parseBoolean(null), which is false, so only an explicit true, in
      // any case, produces the empty spliterator.
      boolean noResults =
          Boolean.parseBoolean(response.getHeaderString("empty-multi-part-stream"));
      if (noResults) {
        LOG.debug("Service reported empty results.");
        return Spliterators.emptySpliterator();
      } else {
        // The per-page record count passed here is null when the request set no records value.
        return new DataLakeMultipartSpliterator(response, request.getRecords());
      }
    } else {
      logResponse(LOG, response);
    }

    // Reached only after a non-success status has been logged; the message carries the status,
    // filter and sort.
    throw new RuntimeException(
        "streamEntities() failed; status=" + response.getStatus() + " ("
            + response.getStatusInfo()
            + "), filter=" + request.getFilter() + ", sort=" + request.getSort());
  }

  /**
   * Parses the body into LocaleSelections without checking the media type. The exception for a
   * non-success status is thrown inside the try, so the catch rethrows it as a new
   * RuntimeException with the same message.
   */
  public LocaleSelections getLocaleSelections(final DataLakeIdentity identity) {
    LOG.info("getLocaleSelections({}) called...", identity);

    try {
      Api api = Api.LOCALE_SELECTIONS;
      OAuthRequest request = buildRequest(api, identity).get();

      ApiOAuthConfiguration apiOAuthConfiguration = dataLakeClientPropertyConfiguration.getApiOAuthConfiguration(api);
      Response response = getOAuthClient(apiOAuthConfiguration.getAthenticationClientId())
          .makeRequestAndWaitForResponse(null, request, apiOAuthConfiguration.getOAuthConfiguration());

      if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
        final String errorResponse = logResponse(LOG, response);
        throw new RuntimeException("getLocaleSelections() failed. " + errorResponse);
      }

      return objectMapper.readValue(response.readEntity(String.class), LocaleSelections.class);
    } catch (Exception exc) {
      LOG.error("getLocaleSelections() failed. {}", exc.getMessage(), exc);
      throw new RuntimeException(exc.getMessage(), exc);
    }
  }

  /**
   * Sends a PUT whose JSON body holds the id and the flag, and also binds both to the datalakeId
   * and corrupt placeholders of the URL template. A success body is parsed without checking the
   * media type; a non-success status is logged and ends in the throw after the try.
   */
  public MarkCorruptResponse markCorrupt(final DataLakeIdentity identity, String datalakeId,
      boolean isCorrupt) {
    LOG.info("markCorrupt({}, {}, {}) called...", identity, datalakeId, isCorrupt);
    Objects.requireNonNull(identity, "A DataLakeIdentity instance must be provided");

    try {
      Api api = Api.MARKCORRUPT;

      MarkCorruptRequest mcRequest = new MarkCorruptRequest();
      mcRequest.setDatalakeId(datalakeId);
      mcRequest.setCorrupt(isCorrupt);
      final Entity<String> entity = Entity.json(objectMapper.writeValueAsString(mcRequest));

      OAuthRequest request = buildRequest(api, identity)
          .addUnencodedPlaceHolderValue("datalakeId", datalakeId)
          .addUnencodedPlaceHolderValue("corrupt", Boolean.toString(isCorrupt)).get();

      ApiOAuthConfiguration apiOAuthConfiguration = dataLakeClientPropertyConfiguration.getApiOAuthConfiguration(api);
      Response response = getOAuthClient(apiOAuthConfiguration.getAthenticationClientId())
          .makeRequestAndWaitForResponse(null, request, "PUT", entity,
              apiOAuthConfiguration.getOAuthConfiguration());

      if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
        MarkCorruptResponse results =
            objectMapper.readValue(response.readEntity(String.class), MarkCorruptResponse.class);
        LOG.debug("Results:  {}", results);
        return results;
      } else {
        logResponse(LOG, response);
      }

    } catch (Exception exc) {
      LOG.error("markCorrupt() failed.", exc);
      throw new RuntimeException("markCorrupt() failed", exc);
    }

    throw new RuntimeException("markCorrupt() failed.");
  }

  /**
   * Returns true on any success status without reading the body. A non-success status is logged
   * and gives false, while exceptions are wrapped in RuntimeException.
   */
  public boolean purgeByIDs(final DataLakeIdentity identity, PurgeRequest prequest) {
    LOG.info("purgeByIDs({}, {}) called...", identity, prequest);
    Objects.requireNonNull(identity, "A DataLakeIdentity instance must be provided");

    try {
      Api api = Api.PURGEBYIDS;

      // The DELETE goes out without a body; each id travels as its own "id" query parameter: the
      // template's "?id={id}" takes the first and an "&id={id}" is added for each further one.
      Entity<String> entity = null;

      OAuthRequest.Builder requestBuilder = buildRequest(api, identity);
      OAuthRequestTemplate template = requestBuilder.get().getTemplate();
      // For ids [a, b, c], skip(1) appends two &id={id} components, and all three ids are then
      // bound under id in list order; an empty list appends and binds nothing.
      prequest.getId().stream().skip(1).forEach(id -> template.addAdditionalComponent("&id={id}"));
      prequest.getId().forEach(id -> requestBuilder.addUnencodedPlaceHolderValue("id", id));
      OAuthRequest request = requestBuilder.get();

      ApiOAuthConfiguration apiOAuthConfiguration = dataLakeClientPropertyConfiguration.getApiOAuthConfiguration(api);
      Response response = getOAuthClient(apiOAuthConfiguration.getAthenticationClientId())
          .makeRequestAndWaitForResponse(null, request, "DELETE", entity,
              apiOAuthConfiguration.getOAuthConfiguration());

      if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
        return true;
      } else {
        logResponse(LOG, response);
      }

    } catch (Exception exc) {
      LOG.error("purgeByIDs() failed.", exc);
      throw new RuntimeException("purgeByIDs() failed", exc);
    }

    return false;
  }

  /**
   * Common start of every call: the Api's template in the configured style is set on the
   * configured base URL and replaced by the result of any per-Api override. The builder returned
   * already has tenantId and user bound from the identity. Callers then add their own placeholders
   * and call get().
   */
  private OAuthRequest.Builder buildRequest(final Api api, final DataLakeIdentity identity) {
    ApiOAuthConfiguration apiOAuthConfiguration = dataLakeClientPropertyConfiguration.getApiOAuthConfiguration(api);

    OAuthRequestTemplate template =
        api.getTemplate(apiOAuthConfiguration.getApiTemplateStyle()).withBase(apiOAuthConfiguration.getBaseUrl());
    final RequestTemplate templateOverrides = dataLakeClientPropertyConfiguration.getTemplateOverrides().get(api);
    if (templateOverrides != null) {
      template = templateOverrides.applyOverrides(template);
    }
    return template.buildRequest()
        .addUnencodedPlaceHolderValue("tenantId", identity.getTenant())
        .addUnencodedPlaceHolderValue("user", identity.getUser());
  }

}
