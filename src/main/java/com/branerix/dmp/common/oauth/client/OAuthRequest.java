/*
 * Pairs a request template with placeholder values, and each placeholder name may hold several
 * values. Both constructors copy the given placeholders into a new LinkedMultiValueMap and wrap it
 * as unmodifiable, so later changes to the caller's map do not show. The template itself is kept
 * by reference. The Builder collects values step by step and copies them out on each get, so one
 * builder can produce several independent requests.
 */
package com.branerix.dmp.common.oauth.client;

import com.branerix.idl.shaded.org.springframework.util.CollectionUtils;
import com.branerix.idl.shaded.org.springframework.util.LinkedMultiValueMap;
import com.branerix.idl.shaded.org.springframework.util.MultiValueMap;

import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public class OAuthRequest {

	private final OAuthRequestTemplate template;
	private final MultiValueMap<String, String> placeHolders;

	public static Builder build(OAuthRequestTemplate template) {
		return new Builder().withTemplate(template);
	}

	public OAuthRequest(OAuthRequestTemplate template) {
		this(template, Collections.emptyMap());

	}

	public OAuthRequest(OAuthRequestTemplate template, Map<String, String> placeHolders) {
		this.template = Objects.requireNonNull(template);
		MultiValueMap<String, String> tempMap = new LinkedMultiValueMap<>();
		if (placeHolders != null) {
			// Each key gets exactly one value, in the source map's iteration order; a null map
			// gives no placeholders.
			placeHolders.forEach(tempMap::add);
		}
		this.placeHolders = CollectionUtils.unmodifiableMultiValueMap(tempMap);
	}

	public OAuthRequest(OAuthRequestTemplate template, MultiValueMap<String, String> placeHolders) {
		this.template = Objects.requireNonNull(template);
		// The LinkedMultiValueMap copy constructor shares the value lists, so deepCopy is what
		// makes them independent; a null map gives an empty one.
		MultiValueMap<String, String> tempMap = Optional.ofNullable(placeHolders).map(LinkedMultiValueMap::new).map(LinkedMultiValueMap::deepCopy).orElseGet(LinkedMultiValueMap::new);
		this.placeHolders = CollectionUtils.unmodifiableMultiValueMap(tempMap);
	}

	public OAuthRequestTemplate getTemplate() {
		return template;
	}

	public MultiValueMap<String, String> getPlaceHolders() {
		return placeHolders;
	}

	@Override
	public String toString() {
		return String.format("%s [template=%s, placeHolders=%s]", this.getClass().getSimpleName(), template, placeHolders);
	}

	public static class Builder implements Supplier<OAuthRequest> {

		private OAuthRequestTemplate template;
		private final MultiValueMap<String, String> placeHolders = new LinkedMultiValueMap<>();

		@Override
		public OAuthRequest get() {
			if (template == null) {
				// A Builder obtained from build() already has a template; only a bare new
				// Builder() can reach this.
				throw new IllegalStateException("A template must be provided before getting the request.");
			}

			return new OAuthRequest(template, placeHolders);
		}

		public Builder withTemplate(OAuthRequestTemplate template) {
			this.template = Objects.requireNonNull(template);
			return this;
		}

		public Builder withUnencodedPlaceHolderValues(Map<String, String> values) {
			if (values != null) {
				// Adding the same name twice keeps both values, e.g. "id"→"1" then "id"→"2" gives
				// id=[1, 2].
				values.forEach(placeHolders::add);
			}
			return this;
		}

		public Builder addUnencodedPlaceHolderValue(String name, String value) {
			placeHolders.add(name, value);
			return this;
		}

		public Builder addEncodedPlaceHolderValue(String name, String encodedValue) {
			try {
				// Decodes in form-encoding style, so "a%20b" and "a+b" both become "a b", and a
				// malformed escape throws IllegalArgumentException; UTF-8 is always supported, so
				// the catch does not fire in practice.
				String unecodedValue = URLDecoder.decode(encodedValue, "UTF-8");
				addUnencodedPlaceHolderValue(name, unecodedValue);
				return this;
			} catch (UnsupportedEncodingException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
