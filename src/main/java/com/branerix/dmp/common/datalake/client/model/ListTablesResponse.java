/*
 * Wraps the list of ListTablesReponseEntry documents in a table listing, ignoring unknown JSON
 * keys.
 */
package com.branerix.dmp.common.datalake.client.model;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ListTablesResponse {
    private List<ListTablesReponseEntry> documents;

    /**
     * No-argument constructor for deserializers, which then fill documents through setDocuments;
     * that setter accepts null, but the list constructor does not.
     */
    public ListTablesResponse() {
    }

    public ListTablesResponse(List<ListTablesReponseEntry> documents) {
        this.documents = Objects.requireNonNull(documents);
    }

    public List<ListTablesReponseEntry> getDocuments() {
        return documents;
    }

    public void setDocuments(List<ListTablesReponseEntry> documents) {
        this.documents = documents;
    }
}
