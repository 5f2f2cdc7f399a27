/*
 * Wraps another OAuthClient so that template-based requests carry their URI template alongside the
 * body. For a request given as an OAuthRequest, the entity is replaced by a MeteringCombinedEntity
 * that holds the original entity and the template as a URI. The request then goes through the
 * interface's default path, which builds the URL and calls the URL overload. That overload and
 * setTimeout pass straight to the delegate, so the combined entity is what reaches it.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.javax.ws.rs.client.Entity;
import com.branerix.idl.shaded.javax.ws.rs.core.MediaType;
import com.branerix.idl.shaded.javax.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Marker;

public class MeteringUriTemplateCapture implements OAuthClient {

	private static final MediaType COMBINED_MEDIA_TYPE = new MediaType(
			MediaType.APPLICATION_OCTET_STREAM_TYPE.getType(), MediaType.APPLICATION_OCTET_STREAM_TYPE.getSubtype(),
			Collections.singletonMap("oauthclient", "combined"));

	private final OAuthClient delegate;

	public MeteringUriTemplateCapture(OAuthClient delegate) {
		this.delegate = Objects.requireNonNull(delegate);
	}

	@Override
	public String[] getIds() {
		// Returns no ids at all, unlike clients that register a name.
		return new String[0];
	}

	@Override
	public void setTimeout(Duration timeout) {
		delegate.setTimeout(timeout);
	}

	@Override
	public Response makeRequestAndWaitForResponse(Marker requestContext, URL url, String method,
			Map<String, String> extraHeaders, Entity<?> entity, OAuthClientPropertyConfiguration properties) {
		return delegate.makeRequestAndWaitForResponse(requestContext, url, method, extraHeaders, entity, properties);
	}

	@Override
    public Response makeRequestAndWaitForResponse(Marker requestcontext, OAuthRequest request, String method, Entity<?> entity, OAuthClientPropertyConfiguration properties) {

    	try {
    		// Braces left in the template string would make new URI throw URISyntaxException; with
    		// the escape below, "/users/{id}" becomes "/users/%7bid%7d".
    		String template = UrlUtils.buildTemplateUri(request.getTemplate());
    		// Escape the placeholder braces so the template can be parsed as a java.net.URI.
    		template = template.replaceAll("\\{", "%7b").replaceAll("\\}", "%7d");

			// Capture info and forward the rest to be handled normally by the oauth client.
			entity = Entity.entity(new MeteringCombinedEntity(entity, new URI(template)), COMBINED_MEDIA_TYPE);
	    	// Calls the interface default rather than the delegate, so URL building and header
	    	// placeholders run here and the rewritten entity then flows through this class's URL
	    	// overload to the delegate.
	    	return OAuthClient.super.makeRequestAndWaitForResponse(requestcontext, request, method, entity, properties);
		} catch (URISyntaxException e) {
			// A template that still fails to parse after escaping surfaces as an unchecked
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid URL", e);
		}
	}
}
