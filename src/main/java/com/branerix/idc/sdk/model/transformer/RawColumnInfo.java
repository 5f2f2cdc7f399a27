/*
 * Extends ColumnInfo with details about the source column: the owning table, a description,
 * numeric upper bounds, a multiple-of step, a format and a localized flag. These are plain
 * properties. Equality, hashing and the JSON-like string form combine them with the inherited
 * state, and the string form adds the inherited position, name and type.
 */
package com.branerix.idc.sdk.model.transformer;

import com.branerix.idc.sdk.model.datacatalog.Format;
import com.branerix.idc.sdk.model.namespace.NamespacedTableName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

public class RawColumnInfo extends ColumnInfo {

  private NamespacedTableName tableName;
  private String description;
  private BigInteger maximum;
  private BigInteger exclusiveMaximum;
  private BigDecimal multipleOf;
  private Format format;
  private boolean localized;

  public NamespacedTableName getTableName() {
    return tableName;
  }

  public void setTableName(NamespacedTableName tableName) {
    this.tableName = tableName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Format getFormat() {
    return format;
  }

  public void setFormat(Format format) {
    this.format = format;
  }

  public BigInteger getMaximum() {
    return maximum;
  }

  public void setMaximum(BigInteger maximum) {
    this.maximum = maximum;
  }

  public BigInteger getExclusiveMaximum() {
    return exclusiveMaximum;
  }

  public void setExclusiveMaximum(BigInteger exclusiveMaximum) {
    this.exclusiveMaximum = exclusiveMaximum;
  }

  public BigDecimal getMultipleOf() {
    return multipleOf;
  }

  public void setMultipleOf(BigDecimal multipleOf) {
    this.multipleOf = multipleOf;
  }

  public boolean isLocalized() {
    return localized;
  }

  public void setLocalized(boolean localized) {
    this.localized = localized;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because getClass is used rather than instanceof, a GeneratedRawColumnInfo never equals a
    // RawColumnInfo with the same fields, which keeps equals symmetric across the subclass.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    RawColumnInfo that = (RawColumnInfo) o;
    // multipleOf uses BigDecimal.equals, where scale counts, so 2.0 and 2.00 are unequal.
    return localized == that.localized
        && Objects.equals(tableName, that.tableName)
        && Objects.equals(description, that.description)
        && Objects.equals(maximum, that.maximum)
        && Objects.equals(exclusiveMaximum, that.exclusiveMaximum)
        && Objects.equals(multipleOf, that.multipleOf)
        && format == that.format;
  }

  @Override
  public int hashCode() {
    // Mixes in super.hashCode() so that hashing stays consistent with equals, which also checks
    // the parent.
    return Objects.hash(
        super.hashCode(),
        tableName,
        description,
        maximum,
        exclusiveMaximum,
        multipleOf,
        format,
        localized);
  }

  @Override
  public String toString() {
    // tableName is printed unquoted and relies on its own string form; the other values are
    // quoted, so a null appears as "null" in quotes.
    return "{"
        + "\"position\":\""
        + getPosition()
        + '\"'
        + ",\"name\":\""
        + getName()
        + '\"'
        + ",\"fullyQualifiedType\":\""
        + getFullyQualifiedType()
        + '\"'
        + ",\"tableName\":"
        + getTableName()
        + ",\"description\":\""
        + getDescription()
        + '\"'
        + ",\"maximum\":\""
        + getMaximum()
        + '\"'
        + ",\"exclusiveMaximum\":\""
        + getExclusiveMaximum()
        + '\"'
        + ",\"multipleOf\":\""
        + getMultipleOf()
        + '\"'
        + ",\"format\":\""
        + getFormat()
        + '\"'
        + ",\"localized\":\""
        + isLocalized()
        + '\"'
        + '}';
  }
}
