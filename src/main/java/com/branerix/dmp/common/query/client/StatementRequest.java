/*
 * Base for statement requests that carry extra headers. Headers are added through addExtraHeader
 * and read through a live read-only view, which Jackson leaves out of serialization.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

abstract public class StatementRequest {
    private Map<String, String> extraHeaders = new HashMap<>();
    private Map<String, String> readOnlyHeaders = Collections.unmodifiableMap(extraHeaders);

    @JsonIgnore
    public Map<String, String> getExtraHeaders() {
        return readOnlyHeaders;
    }

    public void addExtraHeader(String name, String value) {
        // Rejects blank names; a repeated name replaces the earlier value.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("name cannot be blank");
        }

        extraHeaders.put(name, value);
    }
}
