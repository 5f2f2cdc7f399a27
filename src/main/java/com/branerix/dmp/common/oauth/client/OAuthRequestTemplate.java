/*
 * Describes a request as a base, an optional list of additional components and a header map.
 * Setters and the chaining with-/add- methods change this object and return it. Getters hand out
 * the live collections, and OAuthRequest keeps the template by reference, so edits made after a
 * request is built also show in that request. The copy constructor gives an independent list and
 * map.
 */
package com.branerix.dmp.common.oauth.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthRequestTemplate {

	private String base;
	/**
	 * Stays null until it is set or addAdditionalComponent runs.
	 */
	private List<String> additionalComponents;
	/**
	 * Starts empty, but setHeaders may set it to null; addHeader recreates it in that case.
	 */
	private Map<String, String> headers = new HashMap<>();

	public OAuthRequestTemplate() {
	}

	public OAuthRequestTemplate(OAuthRequestTemplate other) {
		// The base is an immutable String, so sharing it is enough.
		this.base = other.base;
		if (other.additionalComponents != null) {
			this.additionalComponents = new ArrayList<>(other.additionalComponents);
		}
		if (other.headers != null) {
			this.headers = new HashMap<>(other.headers);
		}
	}

	public String getBase() {
		return base;
	}

	public void setBase(String base) {
		this.base = base;
	}

	public OAuthRequestTemplate withBase(String base) {
		this.setBase(base);
		return this;
	}

	public List<String> getAdditionalComponents() {
		return additionalComponents;
	}

	public void setAdditionalComponents(List<String> additionalComponents) {
		this.additionalComponents = additionalComponents;
	}

	public OAuthRequestTemplate withAdditionalComponents(List<String> additionalComponents) {
		this.setAdditionalComponents(additionalComponents);
		return this;
	}

	public OAuthRequestTemplate addAdditionalComponent(String component) {
		if (this.additionalComponents == null) {
			this.additionalComponents = new ArrayList<>();
		}
		this.additionalComponents.add(component);
		return this;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public OAuthRequestTemplate withHeaders(Map<String, String> headerMap) {
		this.setHeaders(headerMap);
		return this;
	}

	public OAuthRequestTemplate addHeader(String name, String value) {
		if (this.headers == null) {
			this.headers = new HashMap<>();
		}
		// put replaces any existing value for the same name.
		this.headers.put(name, value);
		return this;
	}

    /**
     * Creates a new request based on this template with no place-holder values initially.
     * @return A new {@link com.branerix.dmp.common.oauth.client.OAuthRequest.Builder}.
     */
    public OAuthRequest.Builder buildRequest() {
		return OAuthRequest.build(this);
	}

	@Override
	public String toString() {
		return String.format("%s [base=%s, additionalComponents=%s, headers=%s]", this.getClass().getSimpleName(), base, additionalComponents, headers);
	}
}
