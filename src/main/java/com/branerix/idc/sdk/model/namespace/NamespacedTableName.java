package com.branerix.idc.sdk.model.namespace;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

import net.sf.jsqlparser.schema.Table;

/**
 * A table name with its namespace. In JSON, both as a value and as a map key, it is written {@code namespace.tablename}, or
 * the bare table name when there is no namespace.
 */
public final class NamespacedTableName {

    /**
     * The string used to separate the namespace from the table name.
     */
    private static final String NAMESPACE_NAME_SEPARATOR = ".";

    /**
     * The namespace; null when neither the table nor the default names one.
     */
    private final Namespace namespace;

    /**
     * The table name.
     */
    private final String tableName;

    /**
     * Creates the name of a parsed table. The table's own schema is its namespace; a table without one takes the default.
     *
     * @param defaultNamespace The namespace to use when the table does not name one; may be null
     * @param table            The parsed table
     */
    public NamespacedTableName(Namespace defaultNamespace, Table table) {

        // A schema named on the table wins over the default. With neither, the namespace stays
        // null and the JSON is the bare table name.
        this.namespace = table.getSchemaName() == null ? defaultNamespace : new Namespace(table.getSchemaName());
        // A table without a name is rejected.
        this.tableName = Objects.requireNonNull(table.getName());
    }

    /**
     * Returns the JSON format of the name - {@code namespace.tablename}, or the table name alone.
     *
     * @return The namespaced table name
     */
    @JsonValue
    public String toJson() {

        return namespace == null ? tableName : namespace.getSchemaName() + NAMESPACE_NAME_SEPARATOR + tableName;
    }

    /**
     * Parses the name written by {@link #toJson()}; the namespace ends at the first separator.
     *
     * @param name The string serialized version of the object
     * @return The parsed object
     */
    @JsonCreator
    public static NamespacedTableName fromJson(String name) {

        // The first dot splits the name, so "a.b.c" gives namespace "a" and table "b.c", and
        // toJson writes "a.b.c" again. A namespace that contains a dot comes back split at its
        // first dot.
        int separator = name.indexOf(NAMESPACE_NAME_SEPARATOR);
        // No default is passed, so a name without a dot gets no namespace.
        return new NamespacedTableName(null, separator < 0 ? new Table(name) :
            new Table(name.substring(0, separator), name.substring(separator + 1)));
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NamespacedTableName that = (NamespacedTableName) o;
        // The namespace may be null, but the table name never is.
        return Objects.equals(namespace, that.namespace) && tableName.equals(that.tableName);
    }

    @Override
    public int hashCode() {

        return Objects.hash(namespace, tableName);
    }

    @Override
    public String toString() {

        return toJson();
    }
}
