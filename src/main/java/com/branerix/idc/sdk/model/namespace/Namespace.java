package com.branerix.idc.sdk.model.namespace;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * The namespace of a table: the {@code namespace} part of a {@code namespace.tablename} name. In JSON it is the bare name.
 */
public final class Namespace {

    /**
     * The schema name.
     */
    private final String schemaName;

    /**
     * Creates the namespace.
     *
     * @param schemaName The schema name
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Namespace(String schemaName) {

        // A namespace always has a name, because null fails here. That is why equals and hashCode
        // need no null checks.
        this.schemaName = Objects.requireNonNull(schemaName);
    }

    /**
     * Returns the schema name.
     *
     * @return The schema name
     */
    @JsonValue
    public String getSchemaName() {

        // Written as the bare name, which is the same form the delegating constructor reads back.
        return schemaName;
    }

    @Override
    public boolean equals(Object o) {

        return o instanceof Namespace && schemaName.equals(((Namespace) o).schemaName);
    }

    @Override
    public int hashCode() {

        return schemaName.hashCode();
    }

    @Override
    public String toString() {

        return schemaName;
    }
}
