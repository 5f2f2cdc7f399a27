package com.branerix.idc.sdk.model.transformer;

import java.util.HashMap;
import java.util.Map;

/**
 * Indicates where the column under transformation originated from.
 *
 */
public enum SourceType {

    /**
     * Indicates the column comes from Data Catalog metadata.
     */
    DATA_CATALOG("d"),

    /**
     * Indicates the column has been localized.
     */
    LOCALIZED("l"),

    /**
     * Indicates the column is not parseable by Data Catalog.
     */
    UNPARSEABLE("u"),

    /**
     * Indicates that this column is being generated based on it not actually existing within the source table.
     */
    SYNTHETIC("s"),

    /**
     * This is specifically meant for internally generated columns; not to be confused with synthetic - think 'generated'
     */
    GENERATED("g");

    /**
     * The shorthand prefix used to reference the source type.
     */
    private final String prefix;

    /**
     * Definitions of the type of prefixes in string form, along with the enum object they represent.
     */
    private static Map<String, SourceType> prefixes;

    static {

        // The map is filled once, when the class loads, from every enum constant, so each prefix
        // must be unique; a duplicate would overwrite the earlier constant.
        prefixes = new HashMap<>();
        for (SourceType source : values()) {
            prefixes.put(source.prefix, source);
        }
    }

    /**
     * Creates an instance with the prefix stored for later use.
     *
     * @param prefix The prefix
     */
    SourceType(String prefix) {

        this.prefix = prefix;
    }

    /**
     * Returns the string value for the prefix.
     *
     * @return The prefix
     */
    public String getPrefix() {

        return this.prefix;
    }

    /**
     * Takes a string value and converts it into the enum type.
     *
     * @param prefix The string value for the prefix
     * @return The source type
     */
    public static SourceType fromPrefix(String prefix) {

        // The lookup is exact and case-sensitive, so "D" does not match DATA_CATALOG and throws
        // instead.
        if (prefixes.containsKey(prefix)) {
            return prefixes.get(prefix);
        }

        // A null prefix ends up here too, because HashMap accepts a null key and returns false for
        // it.
        throw new IllegalArgumentException("Unknown prefix '" + prefix + "'.");
    }
}
