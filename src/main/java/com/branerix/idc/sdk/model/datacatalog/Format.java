package com.branerix.idc.sdk.model.datacatalog;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The format a Data Catalog property gives a string value, spelled in JSON as in JSON Schema.
 */
public enum Format {

    /**
     * A full date, e.g. 2020-12-31.
     */
    @JsonProperty("date")
    DATE,

    /**
     * A date and time, e.g. 2020-12-31T23:59:59Z.
     */
    @JsonProperty("date-time")
    DATE_TIME
}
