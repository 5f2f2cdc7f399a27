package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One binding of a statement: an optional name, the type as the byte value of the data type, and
 * the value as text (null for SQL NULL).
 */
public class StatementParameter {
    private final String name;
    private final int type;
    private final String value;

    /**
     * An unnamed, positional binding.
     */
    public StatementParameter(int type, String value) {
        this(null, type, value);
    }

    public StatementParameter(String name, int type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /**
     * Left out of the JSON when null, so an unnamed binding carries only its type and value.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("StatementParameter [name=%s, type=%s, value=%s]", name, type, value);
    }
}
