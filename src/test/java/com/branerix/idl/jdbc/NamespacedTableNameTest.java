/*
 * Checks that two NamespacedTableName values are unequal when only the first, or only the second,
 * constructor argument differs and the rest are equal.
 */
package com.branerix.idl.jdbc;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class NamespacedTableNameTest {

    @Test
    public void namesInOtherCompaniesOrDatabasesDiffer() {
        NamespacedTableName name = new NamespacedTableName("ACME", "sales", "SALES", "ORDERS");
        assertNotEquals(name, new NamespacedTableName("GLOBEX", "sales", "SALES", "ORDERS"));
        assertNotEquals(name, new NamespacedTableName("ACME", "archive", "SALES", "ORDERS"));
    }
}
