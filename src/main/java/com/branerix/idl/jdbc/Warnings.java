package com.branerix.idl.jdbc;

import java.sql.SQLWarning;

/**
 * A chain of {@link SQLWarning}s as JDBC reports them: the first warning added is the head, and each
 * later one is chained to the end.
 */
class Warnings {
    private SQLWarning top;

    synchronized void add(SQLWarning warning) {
        if (top == null) {
            top = warning;
        } else {
            // setNextWarning appends after the last warning already chained, so the head always
            // stays the first warning added.
            top.setNextWarning(warning);
        }
    }

    /**
     * @return the first warning of the chain, or null if there is none
     */
    synchronized SQLWarning getTop() {
        return top;
    }

    synchronized void clear() {
        top = null;
    }
}
