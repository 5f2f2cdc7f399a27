/*
 * Builds a Request from a partition strategy, a set holding "t1", a default namespace, and parsed
 * tables, each a NamespacedTableName mapped to its column list. It then checks that Jackson writes
 * the request and reads it back equal. One table names no schema and has an empty column list; the
 * other names "hr" and has one column.
 */
package com.branerix.idc.sdk.model.transformer;

import static org.junit.Assert.assertEquals;

import com.branerix.idc.sdk.model.namespace.Namespace;
import com.branerix.idc.sdk.model.namespace.NamespacedTableName;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.schema.Table;
import org.junit.Test;

public class RequestTest {

    @Test
    public void requestFromParsedTablesReadsBackEqual() throws Exception {
        Namespace sales = new Namespace("sales");
        Map<NamespacedTableName, List<SourcedColumnName>> tables = new HashMap<>();
        tables.put(new NamespacedTableName(sales, new Table("orders")), Collections.emptyList());
        tables.put(new NamespacedTableName(sales, new Table("hr", "staff")),
            Collections.singletonList(SourcedColumnName.fromJson("d_first_name")));
        Request request = new Request.Builder(PartitionSourceStrategy.CANDIDATES, tables, new HashSet<>(Arrays.asList("t1")))
            .withDefaultNamespace(sales).build();

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(request);
        assertEquals(request, mapper.readValue(json, Request.class));
    }
}
