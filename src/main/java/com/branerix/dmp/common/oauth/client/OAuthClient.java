/*
 * Defines the contract for the HTTP clients here, plus a chain of default overloads that all end
 * in the abstract URL-based call. The shortest forms default to GET with no body. The OAuthRequest
 * forms first resolve the template and placeholders into a URL and a header map. An implementation
 * needs to supply only getIds, setTimeout and the URL overload.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Marker;

public interface OAuthClient {

	public String[] getIds();

	public void setTimeout(Duration timeout);

	public Response makeRequestAndWaitForResponse(Marker requestContext, URL url, String method,
			Map<String, String> extraHeaders, Entity<?> entity,
			OAuthClientPropertyConfiguration properties);

    @Deprecated
	public default Response makeRequestAndWaitForResponse(Marker requestContext, String tenantId, URL url,
                                                          OAuthClientPropertyConfiguration properties) {
		// The tenantId argument is not used; the call becomes a GET with no extra headers.
		return this.makeRequestAndWaitForResponse(requestContext, url, Collections.emptyMap(), properties);
	}

	public default Response makeRequestAndWaitForResponse(Marker requestContext, URL url,
														  Map<String, String> extraHeaders,
														  OAuthClientPropertyConfiguration properties) {
		return makeRequestAndWaitForResponse(requestContext, url, "GET", extraHeaders, null, properties);
	}

	public default Response makeRequestAndWaitForResponse(Marker requestContext, OAuthRequest request,
														  String method, Entity<?> entity,
														  OAuthClientPropertyConfiguration properties) {

		try {
			// Get the template from the request
            OAuthRequestTemplate template = request.getTemplate();

			// Build a URL based on the template and place holders
            URL url = UrlUtils.buildUrl(template, request.getPlaceHolders());

			// Apply the placeholders to all the headers
			Map<String, String> headers = new HashMap<>();
			// Template headers are resolved only when both the header map and the placeholders are
			// non-null; otherwise an empty map is sent. OAuthRequest always supplies non-null
			// placeholders, so in practice only a null header map on the template drops headers.
			if (template.getHeaders() != null && request.getPlaceHolders() != null) {
				template.getHeaders().forEach((header, value) -> headers.put(header, HeaderUtils.replacePlaceholders(value, request.getPlaceHolders())));
			}

			// Use that to call the regular method
			return makeRequestAndWaitForResponse(requestContext,
					url,
					method,
					headers,
					entity,
					properties
			);
		} catch (MalformedURLException e) {
			// A malformed URL built from the template becomes an UncheckedIOException, so callers
			// face no checked exception.
			throw new UncheckedIOException(e);
		}

	}

	public default Response makeRequestAndWaitForResponse(Marker requestContext, OAuthRequest request,
														  OAuthClientPropertyConfiguration properties) {
		// A GET with no entity, routed through the template-resolving overload above.
		return this.makeRequestAndWaitForResponse(requestContext, request, "GET", null,
				properties);
	}

}
