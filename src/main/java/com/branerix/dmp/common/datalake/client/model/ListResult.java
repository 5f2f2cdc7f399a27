/*
 * Jackson-bound wrapper for a listing response that carries two long counters and a list of
 * ListEntry items, ignoring unknown keys.
 */
package com.branerix.dmp.common.datalake.client.model;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListResult {
    private long numFound;
    private long start;
    private List<ListEntry> fields;

    public long getNumFound() {
        return numFound;
    }

    public void setNumFound(long numFound) {
        this.numFound = numFound;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public List<ListEntry> getFields() {
        return fields;
    }

    public void setFields(List<ListEntry> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        // Reports only the entry count, printing 0 when fields is null, for example "ListResult
        // [numFound=10, start=0, fields.size()=0]".
        return String.format("%s [numFound=%d, start=%d, fields.size()=%d]", getClass().getSimpleName(),
            numFound, start, fields != null ? fields.size() : 0);
    }
}
