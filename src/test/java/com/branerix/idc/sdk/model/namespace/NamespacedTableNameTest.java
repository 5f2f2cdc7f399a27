/*
 * Checks how NamespacedTableName joins a default namespace with a jsqlparser Table. A table naming
 * its own schema keeps it, one naming none takes the default, and a null default leaves only the
 * table name. fromJson reads both forms back to equal objects.
 */
package com.branerix.idc.sdk.model.namespace;

import static org.junit.Assert.assertEquals;

import net.sf.jsqlparser.schema.Table;
import org.junit.Test;

public class NamespacedTableNameTest {

    @Test
    public void tableTakesTheDefaultNamespaceOnlyWhenItNamesNone() {
        Namespace sales = new Namespace("sales");
        assertEquals("hr.staff", new NamespacedTableName(sales, new Table("hr", "staff")).toJson());
        assertEquals("sales.orders", new NamespacedTableName(sales, new Table("orders")).toJson());
        assertEquals("orders", new NamespacedTableName(null, new Table("orders")).toJson());
        assertEquals(new NamespacedTableName(sales, new Table("orders")), NamespacedTableName.fromJson("sales.orders"));
        assertEquals(new NamespacedTableName(null, new Table("orders")), NamespacedTableName.fromJson("orders"));
    }
}
