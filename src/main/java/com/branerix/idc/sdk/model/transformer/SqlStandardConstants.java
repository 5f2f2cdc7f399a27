/*
 * Holds SQL type names as package-private string constants; the private empty constructor keeps
 * the class from being instantiated.
 */
package com.branerix.idc.sdk.model.transformer;

/**
 * Contains the SQL column constants
 *
 */
final class SqlStandardConstants {

    /**
     * Multi-word names keep their inner spaces, matching standard SQL type spelling.
     */
    static final String CHARACTER_VARYING = "CHARACTER VARYING";
    static final String STRUCT = "STRUCT";
    static final String DECIMAL = "DECIMAL";
    static final String TIMESTAMP_WITH_TIME_ZONE = "TIMESTAMP WITH TIME ZONE";
    static final String BIGINT = "BIGINT";
    static final String INTEGER = "INTEGER";
    static final String DATE = "DATE";
    static final String BOOLEAN = "BOOLEAN";

    /**
     * Do not construct
     */
    private SqlStandardConstants() {

    }
}
