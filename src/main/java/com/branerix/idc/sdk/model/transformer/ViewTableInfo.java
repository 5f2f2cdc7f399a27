package com.branerix.idc.sdk.model.transformer;

import com.branerix.idc.sdk.model.namespace.NamespacedTableName;

import java.util.List;
import java.util.Objects;

/**
 * The information required to define the view table
 *
 */
public class ViewTableInfo extends TableInfo {

    /**
     * The raw table name
     */
    private NamespacedTableName rawTableName;

    /**
     * The maximum variation view name
     */
    private NamespacedTableName maximumVariationViewName;

    /**
     * The maximum variation with deletes view name
     */
    private NamespacedTableName maximumVariationWithDeletesViewName;

    /**
     * The no-hint view name
     */
    private NamespacedTableName noHintName;

    /**
     * The include deletions view name
     */
    private NamespacedTableName includeDeletionsName;

    /**
     * The include variations and deletions view name
     */
    private NamespacedTableName includeVariationsAndDeletionsName;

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
     * The delete indicator column
     */
    private SourcedColumnName deleteIndicatorSource;

    /**
     * The delete indicator value
     */
    private String deleteIndicatorValue;

    /**
     * Returns the raw table name
     *
     * @return The raw table name
     */
    public NamespacedTableName getRawTableName() {

        return rawTableName;
    }

    /**
     * Sets the raw table name
     *
     * @param rawTableName The raw table name
     */
    public void setRawTableName(NamespacedTableName rawTableName) {

        this.rawTableName = rawTableName;
    }

    /**
     * Returns the maximum variation view name
     *
     * @return The maximum variation view name
     */
    public NamespacedTableName getMaximumVariationViewName() {

        return maximumVariationViewName;
    }

    /**
     * Sets the maximum variation view name
     *
     * @param maximumVariationViewName The maximum variation view name
     */
    public void setMaximumVariationViewName(NamespacedTableName maximumVariationViewName) {

        this.maximumVariationViewName = maximumVariationViewName;
    }

    /**
     * Returns the maximum variation with deletes view name
     *
     * @return The maximum variation with deletes view name
     */
    public NamespacedTableName getMaximumVariationWithDeletesViewName() {

        return maximumVariationWithDeletesViewName;
    }

    /**
     * Sets the maximum variation with deletes view name
     *
     * @param maximumVariationWithDeletesViewName The maximum variation with deletes view name
     */
    public void setMaximumVariationWithDeletesViewName(NamespacedTableName maximumVariationWithDeletesViewName) {

        this.maximumVariationWithDeletesViewName = maximumVariationWithDeletesViewName;
    }

    /**
     * Returns the no-hint view name
     *
     * @return The no-hint view name
     */
    public NamespacedTableName getNoHintName() {

        return noHintName;
    }

    /**
     * Sets the no-hint view name
     *
     * @param noHintName The no-hint view name
     */
    public void setNoHintName(NamespacedTableName noHintName) {

        this.noHintName = noHintName;
    }

    /**
     * Returns the include deletions view name
     *
     * @return The include deletions view name
     */
    public NamespacedTableName getIncludeDeletionsName() {

        return includeDeletionsName;
    }

    /**
     * Sets the include deletions view name
     *
     * @param includeDeletionsName The include deletions view name
     */
    public void setIncludeDeletionsName(NamespacedTableName includeDeletionsName) {

        this.includeDeletionsName = includeDeletionsName;
    }

    /**
     * Returns the include variations and deletions view name
     *
     * @return The include variations and deletions view name
     */
    public NamespacedTableName getIncludeVariationsAndDeletionsName() {

        return includeVariationsAndDeletionsName;
    }

    /**
     * Sets the include variations and deletions view name
     *
     * @param includeVariationsAndDeletionsName The include variations and deletions view name
     */
    public void setIncludeVariationsAndDeletionsName(NamespacedTableName includeVariationsAndDeletionsName) {

        this.includeVariationsAndDeletionsName = includeVariationsAndDeletionsName;
    }

    /**
     * Returns the partition source
     *
     * @return The partition source
     */
    public SourcedColumnName getPartitionSource() {

        return partitionSource;
    }

    /**
     * Sets the partition source
     *
     * @param partitionSource The partition source
     */
    public void setPartitionSource(SourcedColumnName partitionSource) {

        this.partitionSource = partitionSource;
    }

    /**
     * Returns the variation columns
     *
     * @return The variation columns
     */
    public List<SourcedColumnName> getVariationColumns() {

        return variationColumns;
    }

    /**
     * Sets the variation columns
     *
     * @param variationColumns The variation columns
     */
    public void setVariationColumns(List<SourcedColumnName> variationColumns) {

        this.variationColumns = variationColumns;
    }

    /**
     * Returns the primary keys
     *
     * @return The primary keys
     */
    public List<SourcedColumnName> getPrimaryKeys() {

        return primaryKeys;
    }

    /**
     * Sets the primary keys
     *
     * @param primaryKeys The primary keys
     */
    public void setPrimaryKeys(List<SourcedColumnName> primaryKeys) {

        this.primaryKeys = primaryKeys;
    }

    /**
     * Returns the delete indicator source column
     *
     * @return The delete indicator source column
     */
    public SourcedColumnName getDeleteIndicatorSource() {

        return deleteIndicatorSource;
    }

    /**
     * Sets the delete indicator source column
     *
     * @param deleteIndicatorSource The delete indicator source column
     */
    public void setDeleteIndicatorSource(SourcedColumnName deleteIndicatorSource) {

        this.deleteIndicatorSource = deleteIndicatorSource;
    }

    /**
     * Returns the delete indicator value
     *
     * @return The delete indicator value
     */
    public String getDeleteIndicatorValue() {

        return deleteIndicatorValue;
    }

    /**
     * Sets the delete indicator value
     *
     * @param deleteIndicatorValue The delete indicator value
     */
    public void setDeleteIndicatorValue(String deleteIndicatorValue) {

        this.deleteIndicatorValue = deleteIndicatorValue;
    }

    /**
     * A view is equal to another only when both are the same concrete class and the base fields
     * plus all eleven view fields match, with lists compared in order.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        // Using getClass keeps a ViewTableInfo from ever equalling a RawTableInfo or a TableInfo
        // that holds the same data.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The inherited locale selections, table name and partition name take part in equality
        // before the view fields are checked.
        if (!super.equals(o)) {
            return false;
        }
        ViewTableInfo that = (ViewTableInfo) o;
        // Every view name is compared, so two views over the same raw table that differ in just
        // one derived view name are not equal.
        return Objects.equals(rawTableName, that.rawTableName) &&
            Objects.equals(maximumVariationViewName, that.maximumVariationViewName) &&
            Objects.equals(maximumVariationWithDeletesViewName, that.maximumVariationWithDeletesViewName) &&
            Objects.equals(noHintName, that.noHintName) && Objects.equals(includeDeletionsName, that.includeDeletionsName) &&
            Objects.equals(includeVariationsAndDeletionsName, that.includeVariationsAndDeletionsName) &&
            Objects.equals(partitionSource, that.partitionSource) && Objects.equals(variationColumns, that.variationColumns) &&
            Objects.equals(primaryKeys, that.primaryKeys) && Objects.equals(deleteIndicatorSource, that.deleteIndicatorSource) &&
            Objects.equals(deleteIndicatorValue, that.deleteIndicatorValue);
    }

    @Override
    public int hashCode() {

        // The superclass hash is included so that objects equal under the equals above always hash
        // the same.
        return Objects.hash(
            super.hashCode(), rawTableName, maximumVariationViewName, maximumVariationWithDeletesViewName, noHintName,
            includeDeletionsName, includeVariationsAndDeletionsName, partitionSource, variationColumns, primaryKeys,
            deleteIndicatorSource, deleteIndicatorValue);
    }

    @Override
    public String toString() {

        return "{" +
            "\"tableName\":" + getTableName() +
            ",\"rawTableName\":" + rawTableName +
            ",\"maximumVariationViewName\":" + maximumVariationViewName +
            ",\"maximumVariationWithDeletesViewNames\":" + maximumVariationWithDeletesViewName +
            ",\"noHintName\":" + noHintName +
            ",\"includeDeletionsName\":" + includeDeletionsName +
            ",\"includeVariationsAndDeletionsName\":" + includeVariationsAndDeletionsName +
            ",\"partitionSource\":" + partitionSource +
            ",\"variationColumns\":" + variationColumns +
            ",\"primaryKeys\":" + primaryKeys +
            ",\"deleteIndicatorSource\":" + deleteIndicatorSource +
            ",\"deleteIndicatorValue\":\"" + deleteIndicatorValue + '"' +
            '}';
    }
}
