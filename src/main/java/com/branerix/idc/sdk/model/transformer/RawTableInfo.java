package com.branerix.idc.sdk.model.transformer;

import com.branerix.idc.sdk.model.datacatalog.DsvDialect;

import java.util.List;
import java.util.Objects;

/**
 * Information required in order to define the structure of the raw table
 *
 */
public class RawTableInfo extends TableInfo {

    /**
     * The table type
     */
    private String type;

    /**
     * The table configuration
     */
    private DsvDialect dialect;

    /**
     * The partition source
     */
    private SourcedColumnName partitionSource;

    /**
     * The variation columns
     */
    private List<SourcedColumnName> variationColumns;

    /**
     * The primary keys
     */
    private List<SourcedColumnName> primaryKeys;

    /**
     * The delete indicator source
     */
    private SourcedColumnName deleteIndicatorSource;

    /**
     * The delete indicator value
     */
    private String deleteIndicatorValue;

    /**
     * Returns the table type.
     *
     * @return The table type
     */
    public String getType() {

        return type;
    }

    /**
     * Sets the table type
     *
     * @param type The table type
     */
    public void setType(String type) {

        this.type = type;
    }

    /**
     * Returns the table configuration.
     *
     * @return The table configuration
     */
    public DsvDialect getDialect() {

        return dialect;
    }

    /**
     * Sets the table configuration.
     *
     * @param dialect The table configuration
     */
    public void setDialect(DsvDialect dialect) {

        this.dialect = dialect;
    }

    /**
     * Returns the column containing the partition for the record
     *
     * @return The partition source
     */
    public SourcedColumnName getPartitionSource() {

        return partitionSource;
    }

    /**
     * Sets the column containing the partition for the record
     *
     * @param partitionSource The partition source
     */
    public void setPartitionSource(SourcedColumnName partitionSource) {

        this.partitionSource = partitionSource;
    }

    /**
     * Returns the columns containing the variation indicators
     *
     * @return The variation columns
     */
    public List<SourcedColumnName> getVariationColumns() {

        return variationColumns;
    }

    /**
     * Sets the columns containing the variation indicators
     *
     * @param variationColumns The variation columns
     */
    public void setVariationColumns(List<SourcedColumnName> variationColumns) {

        this.variationColumns = variationColumns;
    }

    /**
     * Returns the columns containing the primary key values
     *
     * @return The primary keys
     */
    public List<SourcedColumnName> getPrimaryKeys() {

        return primaryKeys;
    }

    /**
     * Sets the columns containing the primary key values
     *
     * @param primaryKeys The primary keys
     */
    public void setPrimaryKeys(List<SourcedColumnName> primaryKeys) {

        this.primaryKeys = primaryKeys;
    }

    /**
     * Returns the column containing a value that indicates a deletion
     *
     * @return The delete indicator source
     */
    public SourcedColumnName getDeleteIndicatorSource() {

        return deleteIndicatorSource;
    }

    /**
     * Sets the column containing a value that indicates a deletion
     *
     * @param deleteIndicatorSource The delete indicator source
     */
    public void setDeleteIndicatorSource(SourcedColumnName deleteIndicatorSource) {

        this.deleteIndicatorSource = deleteIndicatorSource;
    }

    /**
     * Returns a value that indicates a deletion within the delete indicator column
     *
     * @return The delete indicator value
     */
    public String getDeleteIndicatorValue() {

        return deleteIndicatorValue;
    }

    /**
     * Sets a value that indicates a deletion within the delete indicator column
     *
     * @param deleteIndicatorValue The delete indicator
     */
    public void setDeleteIndicatorValue(String deleteIndicatorValue) {

        this.deleteIndicatorValue = deleteIndicatorValue;
    }

    /**
     * Two instances are equal only when they are the same concrete class, the inherited table
     * fields match, and every field here matches, including list order.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof keeps a RawTableInfo from ever equalling a plain
        // TableInfo, which keeps equals symmetric with the superclass.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The superclass compares locale selections, table name and partition name, so two raw
        // tables that differ only in those fields are not equal.
        if (!super.equals(o)) {
            return false;
        }
        RawTableInfo that = (RawTableInfo) o;
        // The lists are compared element by element in order, so the same primary keys given in a
        // different order make the objects unequal.
        return Objects.equals(type, that.type) && Objects.equals(dialect, that.dialect) &&
            Objects.equals(partitionSource, that.partitionSource) &&
            Objects.equals(variationColumns, that.variationColumns) &&
            Objects.equals(primaryKeys, that.primaryKeys) &&
            Objects.equals(deleteIndicatorSource, that.deleteIndicatorSource) &&
            Objects.equals(deleteIndicatorValue, that.deleteIndicatorValue);
    }

    @Override
    public int hashCode() {

        // The superclass hash is folded in so that the hash agrees with equals, which also checks
        // the inherited fields.
        return Objects.hash(super.hashCode(), type, dialect, partitionSource, variationColumns, primaryKeys, deleteIndicatorSource,
            deleteIndicatorValue);
    }

    @Override
    public String toString() {

        return "{" +
            "\"tableName\":" + getTableName() +
            ",\"type\":\"" + type + '"' +
            ",\"dialect\":" + dialect +
            ",\"partitionSource\":" + partitionSource +
            ",\"variationColumns\":" + variationColumns +
            ",\"primaryKeys\":" + primaryKeys +
            ",\"deleteIndicatorSource\":" + deleteIndicatorSource +
            ",\"deleteIndicatorValue\":" + deleteIndicatorValue +
            '}';
    }
}
