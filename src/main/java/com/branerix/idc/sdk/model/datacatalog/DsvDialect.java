package com.branerix.idc.sdk.model.datacatalog;

import java.util.Objects;

/**
 * How the delimiter-separated values of a raw table are written
 *
 */
public class DsvDialect {

    /**
     * The string between two values
     */
    private String delimiter;

    /**
     * The character that quotes a value
     */
    private String quoteChar;

    /**
     * The character that escapes the next one
     */
    private String escapeChar;

    /**
     * Whether the first line holds the column names
     */
    private boolean header;

    public String getDelimiter() {

        return delimiter;
    }

    public void setDelimiter(String delimiter) {

        this.delimiter = delimiter;
    }

    public String getQuoteChar() {

        return quoteChar;
    }

    public void setQuoteChar(String quoteChar) {

        this.quoteChar = quoteChar;
    }

    public String getEscapeChar() {

        return escapeChar;
    }

    public void setEscapeChar(String escapeChar) {

        this.escapeChar = escapeChar;
    }

    /**
     * False when never set, so by default the first line is read as data.
     */
    public boolean isHeader() {

        return header;
    }

    public void setHeader(boolean header) {

        this.header = header;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DsvDialect that = (DsvDialect) o;
        // All four fields count, so two dialects that differ only in header are not equal.
        // hashCode uses the same four fields.
        return header == that.header && Objects.equals(delimiter, that.delimiter) && Objects.equals(quoteChar, that.quoteChar) &&
            Objects.equals(escapeChar, that.escapeChar);
    }

    @Override
    public int hashCode() {

        return Objects.hash(delimiter, quoteChar, escapeChar, header);
    }

    @Override
    public String toString() {

        // Values are written between quotes as they stand, without escaping. A null field shows as
        // "null" inside quotes, while header is written bare.
        return "{\"delimiter\":\"" + delimiter + "\",\"quoteChar\":\"" + quoteChar + "\",\"escapeChar\":\"" + escapeChar +
            "\",\"header\":" + header + '}';
    }
}
