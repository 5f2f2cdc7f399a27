/*
 * Loads one YAML document into a nested map at construction and answers dotted-path lookups
 * against it; for example, "a.b.c" walks key a, then b, then c. Every getter goes through find,
 * which throws a NotFoundException subtype when a path is missing or has the wrong type. The
 * Optional and default-taking variants turn those exceptions into the default and log a warning
 * only for type mismatches. convert hands a found sub-map to Jackson to build a typed object.
 */
package com.branerix.dmp.common.datalake.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.branerix.idl.shaded.org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class Settings {

    private static final String DEFAULT_RESOURCE_NAME = "InforCompass.yaml";

    /**
     * These are inner, non-static classes, so creating one needs an enclosing Settings instance.
     * Every lookup failure extends this type, which lets the default-taking methods catch them
     * all.
     */
    public class NotFoundException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public NotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a path step reaches a null value before the path ends.
     */
    public class NestedLevelsDepletedException extends NotFoundException {
        private static final long serialVersionUID = 1L;

        public NestedLevelsDepletedException(String message) {
            super(message);
        }
    }

    public class NoSuchNameException extends NotFoundException {
        private static final long serialVersionUID = 1L;

        public NoSuchNameException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a step reaches a value that is not a map, or when the final value has the wrong
     * class.
     */
    public class TypeMismatchException extends NotFoundException {
        private static final long serialVersionUID = 1L;

        public TypeMismatchException(String message) {
            super(message);
        }
    }

    private Logger log = LoggerFactory.getLogger(this.getClass());

    private Map<String, Object> config;
    private ObjectMapper objectMapper;

    public Settings(Yaml yaml) {
        this(yaml, DEFAULT_RESOURCE_NAME);
    }

    public Settings(Yaml yaml, String resourceName) {
        this(yaml, resourceName, null);
    }

    public Settings(Yaml yaml, Function<String, InputStream> resourceFinder) {
        this(yaml, DEFAULT_RESOURCE_NAME, resourceFinder);
    }

    public Settings(Yaml yaml, String resourceName, Function<String, InputStream> resourceFinder) {
        this(yaml, resourceName, resourceFinder, new ObjectMapper());
    }

    public Settings(Yaml yaml, String resourceName, Function<String, InputStream> resourceFinder, ObjectMapper objectMapper) {
        // Without a finder, only class loaders are searched; there is no file-system fallback like
        // ResourceFinder's.
        if (resourceFinder == null) {
            resourceFinder = this::readConfiguration;
        }

        // A null mapper falls back to a new ObjectMapper.
        this.objectMapper = Optional.ofNullable(objectMapper).orElse(new ObjectMapper());

        try (InputStream yamlStream = resourceFinder.apply(resourceName)) {
            // An empty document loads as null and leaves config null, so every later lookup throws
            // NestedLevelsDepletedException. A top-level list or scalar fails the cast and is
            // rethrown as IllegalArgumentException.
            config = (Map<String, Object>) yaml.load(yamlStream);
        } catch (ClassCastException ccExc) {
            throw new IllegalArgumentException("Unable to parse " + resourceName + " to obtain properties.", ccExc);
        } catch (IOException ioExc) {
            throw new RuntimeException(ioExc);
        }
    }

    public Map<String, Map<String, String>> asMap() {
        if (config != null) {
            // This cast is unchecked; nested values are not verified to be maps of strings.
            return (Map) config;
        }

        return Collections.emptyMap();
    }

    public String getValue(String name) {
        return find(name, String.class);
    }

    public Optional<String> getOptionalValue(String name) {
        // A null from the default-taking overload becomes an empty Optional.
        return Optional.ofNullable(getOptionalValue(name, null));
    }

    public String getOptionalValue(String name, String defaultValue) {
        try {
            return getValue(name);
        } catch (TypeMismatchException tmExc) {
            log.warn("settings could use some attention", tmExc);
            return defaultValue;
        } catch (NotFoundException nfExc) {
            return defaultValue;
        }
    }

    public Map<String, String> getMap(String name) {
        // Only the Map type is checked; keys and values are not verified to be strings.
        return find(name, Map.class);
    }

    public Optional<Map<String, String>> getOptionalMap(String name) {
        return Optional.ofNullable(getOptionalMap(name, null));
    }

    public Map<String, String> getOptionalMap(String name, Map<String, String> defaultValue) {
        try {
            return getMap(name);
        } catch (TypeMismatchException tmExc) {
            log.warn("settings could use some attention", tmExc);
            return defaultValue;
        } catch (NotFoundException nfExc) {
            return defaultValue;
        }
    }

    public <T> T convert(String name, Class<T> type, T defaultValue) {
        try {
            return convert(name, type);
        } catch (TypeMismatchException tmExc) {
            log.warn("settings could use some attention", tmExc);
            return defaultValue;
        } catch (NotFoundException nfExc) {
            return defaultValue;
        }
    }

    public <T> T convert(String name, Class<T> type) {
        // The path must lead to a map; a scalar throws TypeMismatchException.
        // IllegalArgumentException from Jackson's conversion is not caught by the default-taking
        // overload.
        return objectMapper.convertValue(find(name, Map.class), type);
    }

    @SuppressWarnings("rawtypes" )
    private <T> T find(String name, Class<T> type) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("a name must be provided");
        }

        log.debug("find ({}, {}) called...", name, type.getTypeName());
        // The name is split on literal dots, so a key that itself contains a dot cannot be
        // reached.
        String[] parts = name.split("\\.");
        Object result = config;
        for (String part : parts) {
            // For "a.b" with config {a: 5}, step b finds 5, which is not a map, and throws
            // TypeMismatchException.
            if (result instanceof Map) {
                Map map = (Map) result;
                if (map.containsKey(part)) {
                    result = map.get(part);
                } else {
                    throw new NoSuchNameException("No such part " + part + " in " + map + " for " + name);
                }
            } else if (result == null) {
                throw new NestedLevelsDepletedException("Ran out of levels at " + part + " for " + name);
            } else {
                throw new TypeMismatchException(part + " references a non-Map: " + result + " for " + name);
            }
        }

        // A key present with a null value counts as missing.
        if (result == null) {
            // For "a" with YAML "a:" the key exists with a null value, so this throws.
            throw new NoSuchNameException("No value for " + name);
        }
        // isAssignableFrom accepts subclasses, so any Map implementation passes Map.class, while a
        // number requested through getValue fails here.
        if (!type.isAssignableFrom(result.getClass())) {
            throw new TypeMismatchException("Was expecting " + name + " to reference a " + type + ", but got " + result.getClass());
        }

        log.debug("found: {}", result);
        return (T) result;
    }

    private InputStream readConfiguration(String name) {
        // Uses the same order as ResourceFinder's class-loader steps.
        InputStream stream = getClass().getClassLoader().getResourceAsStream( name );
        if ( stream == null ) {
            stream = Thread.currentThread().getContextClassLoader().getResourceAsStream( name );
        }
        if ( stream == null ) {
            stream = ClassLoader.getSystemResourceAsStream( name );
        }
        if ( stream == null ) {
            throw new IllegalStateException("Unable to locate configuration: " + name);
        }
        return stream;
    }

}
