package com.branerix.idc.sdk.model.transformer;

import com.branerix.dmp.common.datalake.client.model.LocaleSelections;
import com.branerix.idc.sdk.model.namespace.NamespacedTableName;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * Information about a single table involved within the query
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "class_type")
@JsonSubTypes ({
    // The class_type property chooses the subclass when reading JSON; each subtype added here
    // needs its own unique name.
    @JsonSubTypes.Type(value = TableInfo.class, name = "tableInfo"),
    @JsonSubTypes.Type(value = RawTableInfo.class, name = "rawTableInfo"),
    @JsonSubTypes.Type(value = ReformatterTableInfo.class, name = "reformatterTableInfo"),
    @JsonSubTypes.Type(value = ViewTableInfo.class, name = "viewTableInfo"),
})
public class TableInfo implements LocaleSelectionsHolder {

    /**
     * The locale selections
     */
    private LocaleSelections localeSelections;

    /**
     * The table name
     */
    private NamespacedTableName tableName;

    /**
     * The partition name
     */
    private String partitionName;

    /**
     * Sets the LocaleSelections for this object using the localeSelectionsHolder passed in. Should be package local only.
     *
     * @param localeSelectionsHolder holds the localeSelections to be used.
     */
    void cascadeLocaleSelections(LocaleSelectionsHolder localeSelectionsHolder) {

        // The selections are copied from the holder at the time of the call; later changes to the
        // holder's selections are not picked up.
        this.localeSelections = Objects.requireNonNull(localeSelectionsHolder).getLocaleSelections();
    }

    /**
     * Returns the locales being used to generate the Data Catalog structure information
     *
     * @return the locale selections
     */
    @Override
    @JsonIgnore
    public LocaleSelections getLocaleSelections() {

        return localeSelections;
    }

    /**
     * Returns the name of the table.
     *
     * @return The table name
     */
    public NamespacedTableName getTableName() {

        return tableName;
    }

    /**
     * Sets the name of the table.
     *
     * @param tableName The table name
     */
    public void setTableName(NamespacedTableName tableName) {

        this.tableName = tableName;
    }

    /**
     * Returns the name of the partition within the table.
     *
     * @return The partition name
     */
    public String getPartitionName() {

        return partitionName;
    }

    /**
     * Sets the name of the partition within the table.
     *
     * @param partitionName The partition name
     */
    public void setPartitionName(String partitionName) {

        this.partitionName = partitionName;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        // getClass is used so that a base TableInfo never equals one of its subclasses, even when
        // all the shared fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TableInfo tableInfo = (TableInfo) o;
        return Objects.equals(localeSelections, tableInfo.localeSelections) && Objects.equals(tableName, tableInfo.tableName) &&
            Objects.equals(partitionName, tableInfo.partitionName);
    }

    @Override
    public int hashCode() {

        return Objects.hash(localeSelections, tableName, partitionName);
    }

    @Override
    public String toString() {

        return "{\"localeSelections\":" + localeSelections + ",\"tableName\":" + tableName + ",\"partitionName\":\"" + partitionName +
            "\"}";
    }
}
