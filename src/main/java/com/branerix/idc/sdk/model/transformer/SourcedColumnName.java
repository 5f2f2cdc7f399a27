package com.branerix.idc.sdk.model.transformer;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * Defines the source type and name of a table column.  The source type prefixes are:
 * <ul>
 *     <li><b>d: </b>The column came from Data Catalog.
 *     <li><b>l: </b>The column is localized.
 *     <li><b>u: </b>The column is not parseable by Data Catalog.
 *     <li><b>s: </b>The column doesn't exist within the source table.
 *     <li><b>g: </b>The column is internally generated.
 * </ul>
 *
 * @see SourceType
 */
public class SourcedColumnName {

    /**
     * The string used to separate the name from the prefix.
     */
    private static final String PREFIX_NAME_SEPARATOR = "_";

    /**
     * The source type.
     */
    private final SourceType sourceType;

    /**
     * The column name.
     */
    private final String name;

    /**
     * The public constructor.
     *
     * @param sourceType The source type
     * @param name       The name of the column
     */
    @JsonCreator
    public SourcedColumnName(@JsonProperty("sourceType") SourceType sourceType, @JsonProperty("name") String name) {

        // Both parts are required; a null source type or a null name throws at construction.
        this.sourceType = Objects.requireNonNull(sourceType);
        this.name = Objects.requireNonNull(name);
    }

    /**
     * Returns the type of the source of this column.
     *
     * @return The source type
     */
    public SourceType getSourceType() {

        return sourceType;
    }

    /**
     * Returns the name of the column.
     *
     * @return The column name
     */
    public String getName() {

        return name;
    }

    /**
     * Returns the JSON format of the sourced column name - in the <code>PREFIX_NAME</code> format.
     *
     * @return The sourced column name
     */
    @JsonValue
    public String toJson() {

        // For example, DATA_CATALOG with the name "id" serializes as "d_id".
        return sourceType.getPrefix() + PREFIX_NAME_SEPARATOR + name;
    }

    /**
     * Parses the sourced column name and returns the information contained within as a {@link SourcedColumnName} object.
     *
     * @param name The string serialized version of the object
     * @return The parsed object
     */
    @JsonCreator
    public static SourcedColumnName fromJson(String name) {

        // The split is made at the first underscore only, so any later underscores stay in the
        // name: "d_my_col" gives prefix "d" and name "my_col".
        int prefixLength = name.indexOf(PREFIX_NAME_SEPARATOR);
        // A missing separator (-1) or a leading one (0) means there is no prefix, so the string is
        // rejected.
        if (prefixLength <= 0) {
            throw new IllegalArgumentException("Failed to parse typed name;");
        }

        String prefix = name.substring(0, prefixLength);
        // A trailing separator, as in "d_", yields an empty name rather than an error.
        String mainName = name.substring(prefixLength + 1);
        return new SourcedColumnName(SourceType.fromPrefix(prefix), mainName);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SourcedColumnName typedName = (SourcedColumnName) o;
        // The constructor already forbids null names, so this check guards only against a name
        // that was never set through it.
        if (name == null ^ typedName.name == null) {
            return false;
        }
        // Names are compared ignoring case, so "d_ID" equals "d_id"; the source type must still
        // match exactly.
        return sourceType == typedName.sourceType && name.equalsIgnoreCase(typedName.name);
    }

    @Override
    public int hashCode() {

        // Each character is folded as equalsIgnoreCase compares it (upper, then lower case), so that
        // names that equals finds equal share a hash whatever the default locale.
        return Objects.hash(sourceType, name.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c)))
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        sb.append("\"sourceType\" : \"").append(sourceType.name()).append("\"");
        sb.append(", ");
        sb.append("\"name\" : \"").append(name).append("\"");
        sb.append(" }");
        return sb.toString();
    }
}
