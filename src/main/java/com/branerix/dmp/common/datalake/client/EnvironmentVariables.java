/*
 * Resolves variables from a mutable override map first and then from a backing map that is fetched
 * fresh on every call. The backing map can be the process environment, another instance's merged
 * view, or a fixed map. Because it is fetched per call, a child built from a parent sees overrides
 * the parent sets later.
 */
package com.branerix.dmp.common.datalake.client;

import com.branerix.idl.shaded.org.springframework.stereotype.Component;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

@Component
public class EnvironmentVariables {

	private Supplier<Map<String, String>> systemEnvironment;
	private Map<String, String> overrides = new HashMap<>();
	
	public EnvironmentVariables() {
		systemEnvironment = () -> System.getenv();
	}
	
	public EnvironmentVariables(EnvironmentVariables parent) {
		systemEnvironment = () -> parent.getAll();
	}
	
	public EnvironmentVariables(Map<String, String> systemEnvironment) {
        this.systemEnvironment = () -> systemEnvironment;
    }

	public String get(String name) {
		if (overrides.containsKey(name)) {
			return overrides.get(name);
		}
		
		// Returns null when the name is in neither map.
		return systemEnvironment.get().get(name);
	}
	
	public String getCaseInsensitive(String name) {
		return getCaseInsensitive(name, overrides)
				 	.orElseGet(() -> getCaseInsensitive(name, systemEnvironment.get()).orElse(null));
	}

	public void setOverride(String name, String value) {
		overrides.put(name, value);
	}

	public void clearOverride(String name) {
		overrides.remove(name);
	}
	
	public Map<String, String> getAll() {
		Map<String, String> merged = new HashMap<>(systemEnvironment.get());
		// The copy is made first so that putAll lets overrides replace backing entries of the same
		// name.
		merged.putAll(overrides);
		
		return Collections.unmodifiableMap(merged);
	}
	
	/**
	 * This is a linear scan. When several keys differ only in case, the first one the map's
	 * iteration order reaches wins. A key mapped to null yields an empty Optional, so the caller
	 * falls through to the backing map.
	 */
	private Optional<String> getCaseInsensitive(String name, Map<String, String> map) {
		return
			map	.keySet()
					.stream()
					.filter(key -> key.equalsIgnoreCase(name))
					.findFirst()
					.map(key -> map.get(key));
	}
	
}
