package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One column of a result set structure: where it comes from, its name and alias (the label the
 * result data's header row uses), its type name and, for decimals, its scale.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultSetColumn {
    private final String schema;
    private final String table;
    private final String name;
    private final String alias;
    private final String type;
    /**
     * Boxed so an absent scale stays null.
     */
    private final Integer scale;

    /**
     * For columns built in code. The scale is then null, the same as for a JSON column that has
     * none.
     */
    public ResultSetColumn(String schema, String table, String name, String alias, String type) {
        this(schema, table, name, alias, type, null);
    }

    /**
     * Jackson builds the column through this constructor, because the fields are final and there
     * are no setters. Each argument is bound to the JSON field of its name, and a field the JSON
     * lacks arrives as null.
     */
    @JsonCreator
    public ResultSetColumn(@JsonProperty("schema") String schema, @JsonProperty("table") String table,
                           @JsonProperty("name") String name, @JsonProperty("alias") String alias,
                           @JsonProperty("type") String type, @JsonProperty("scale") Integer scale) {
        this.schema = schema;
        this.table = table;
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.scale = scale;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getType() {
        return type;
    }

    public Integer getScale() {
        return scale;
    }

    @Override
    public String toString() {
        // A missing scale prints as "null".
        return String.format("ResultSetColumn [schema=%s, table=%s, name=%s, alias=%s, type=%s, scale=%s]",
                schema, table, name, alias, type, scale);
    }
}
