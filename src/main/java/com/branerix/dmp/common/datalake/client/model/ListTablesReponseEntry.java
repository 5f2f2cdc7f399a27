package com.branerix.dmp.common.datalake.client.model;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One document of the data catalog's document list; only its name is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListTablesReponseEntry {
    /**
     * Null when a document carries no name; every other property of the document is ignored.
     */
    private String name;

    public String getName() {
        return name;
    }
}
