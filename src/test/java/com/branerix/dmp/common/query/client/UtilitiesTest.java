/*
 * Checks that Utilities.prefix puts an absolute path under a prefix, dropping the leading slash
 * and giving a relative URI.
 */
package com.branerix.dmp.common.query.client;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

/**
 * Paths put under the path prefix.
 */
public class UtilitiesTest {

    @Test
    public void anAbsolutePathGoesUnderThePrefix() throws Exception {
        assertEquals(URI.create("transpiler/statement/1"), Utilities.prefix(URI.create("/statement/1"), "transpiler"));
    }
}
