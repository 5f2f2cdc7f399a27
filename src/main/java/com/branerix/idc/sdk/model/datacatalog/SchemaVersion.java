package com.branerix.idc.sdk.model.datacatalog;

import java.util.Objects;

/**
 * The version of a Data Catalog schema, told by when the schema was last updated.
 */
public class SchemaVersion {

    /**
     * When the schema was last updated, as the Data Catalog writes it
     */
    private String lastUpdatedOn;

    /**
     * Returns when the schema was last updated.
     *
     * @return The last update
     */
    public String getLastUpdatedOn() {

        return lastUpdatedOn;
    }

    /**
     * Sets when the schema was last updated.
     *
     * @param lastUpdatedOn The last update
     */
    public void setLastUpdatedOn(String lastUpdatedOn) {

        this.lastUpdatedOn = lastUpdatedOn;
    }

    @Override
    public boolean equals(Object o) {

        // Uses instanceof rather than a class check, so a subclass with the same date compares
        // equal. Two versions without a date are also equal.
        return o instanceof SchemaVersion && Objects.equals(lastUpdatedOn, ((SchemaVersion) o).lastUpdatedOn);
    }

    @Override
    public int hashCode() {

        return Objects.hashCode(lastUpdatedOn);
    }

    @Override
    public String toString() {

        // Prints the date in quotes, or "null" in quotes when it is unset.
        return "\"" + lastUpdatedOn + "\"";
    }
}
