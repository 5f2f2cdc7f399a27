/*
 * Holds the column list of a query result, read from JSON; any properties it does not declare are
 * ignored.
 */
package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultSetStructure {
    private List<ResultSetColumn> columns = new ArrayList<>();

    public List<ResultSetColumn> getColumns() {
        return columns;
    }
}
