package com.branerix.dmp.common.query.client;

import java.io.InputStream;

/**
 * The data of a result set as the service sends it: its content type (for example
 * "text/csv; charset=UTF-8") and a stream of its bytes.
 */
public class ResultSetData {
    private String contentType;
    private InputStream data;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * This class never reads or closes the stream. The content type tells which charset to decode
     * it with.
     */
    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }
}
