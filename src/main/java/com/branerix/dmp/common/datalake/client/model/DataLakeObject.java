/*
 * Holds one retrieved item as a read-only header map and two input streams, contents and
 * storedContents, which close() shuts together.
 */
package com.branerix.dmp.common.datalake.client.model;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a single item in Data Lake.
 */
public class DataLakeObject implements Closeable {
    private Map<String, String> headers = new HashMap<String, String>();
    private InputStream storedContents;
    private InputStream contents;

    public DataLakeObject(Map<String, String> headers,
        InputStream storedContents, InputStream contents) {
        // Both streams are required; headers may be null, and they are copied into this object's
        // own map before it is wrapped read-only.
        this.storedContents = Objects.requireNonNull(storedContents);
        this.contents = Objects.requireNonNull(contents);

        if (headers != null) {
            this.headers.putAll(headers);
        }

        this.headers = Collections.unmodifiableMap(this.headers);
    }

    public String getHeader(DataLakeObjectField field) {
        Objects.requireNonNull(field, "field must be provided");
        // Looks up the field's header name and returns null when that header is absent.
        return headers.get(field.getHeaderName());
    }

    public Map<String, String> getHeaders() {
        // The map is an unmodifiable view, so put or remove calls on it throw
        // UnsupportedOperationException.
        return headers;
    }

    public InputStream getContents() {
        return contents;
    }

    public InputStream getStoredContents() {
        return storedContents;
    }

    @Override
    public void close() throws IOException {
        // Closes contents first, then storedContents.
        contents.close();
        storedContents.close();
    }

    @Override
    public String toString() {
        // With no dl_id header this gives, for example, "DataLakeObject no-identifier {}".
        String id = headers.get(DataLakeObjectField.Identifier.getHeaderName());
        return String.format("%s %s %s", getClass().getSimpleName(),
            id == null ? "no-identifier" : id, headers);
    }
}
