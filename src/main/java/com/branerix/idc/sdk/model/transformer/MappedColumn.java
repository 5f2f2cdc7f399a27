/*
 * Holds one column of a mapped table: its source type, per-transformer column info keyed by
 * transformer id, locale flags, and links to related columns. The link fields (the parseable and
 * unparseable variants, the localized parent column and the localized variants) are ignored by
 * JSON. MappedTable's Sanitizer fills them after deserialization, using the serialized parent name
 * to find the parent. Locale selections are not read from JSON either; the owning table pushes
 * them down through cascadeLocaleSelections, and this class passes them on to each column info.
 */
package com.branerix.idc.sdk.model.transformer;

import com.branerix.dmp.common.datalake.client.model.LocaleSelections;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class MappedColumn implements LocaleSelectionsHolder {

  private LocaleSelections localeSelections;

  private final SourceType sourceType;
  private Map<String, ColumnInfo> columnInfos;
  @JsonIgnore
  private MappedColumn parseableMappedColumnVariant; // non-null exclusively for UNPARSEABLE
  @JsonIgnore
  private MappedColumn unparseableMappedColumnVariant; // non-null exclusively for DATA_CATALOG with UNPARSEABLE variant
  private boolean isLocalized;
  private String localeCode;
  private SourcedColumnName localizedColumnParentColumnName;
  @JsonIgnore
  private MappedColumn localizedColumnParentColumn;
  @JsonIgnore
  private Map<String, MappedColumn> localizedColumnVariants; // Map<LocaleCode, MappedColumn>


  /**
   * Uses the defaults the JSON creator would otherwise read: not localized, no locale code and no
   * parent name; localeSelections stays null until a cascade.
   */
  public MappedColumn(@JsonProperty("sourceType") SourceType sourceType) {
    this.sourceType = Objects.requireNonNull(sourceType);
    this.columnInfos = new HashMap<>();
    this.isLocalized = false;
    this.localeCode = null;
    this.localizedColumnParentColumnName = null;
    this.localizedColumnVariants = new HashMap<>();
  }

  /**
   * Reads the parent's name from the localeParentColumnName property; columnInfos is not a creator
   * argument, so it starts empty and Jackson can fill it through setColumnInfos.
   */
  @JsonCreator
  public MappedColumn(
      @JsonProperty("sourceType")
      SourceType sourceType,
      @JsonProperty("isLocalized")
      boolean isLocalized,
      @JsonProperty("localeCode")
      String localeCode,
      @JsonProperty("localeParentColumnName")
      SourcedColumnName localizedColumnParentColumnName
  ) {
    this.sourceType = Objects.requireNonNull(sourceType);
    this.columnInfos = new HashMap<>();
    this.isLocalized = isLocalized;
    this.localeCode = localeCode;
    this.localizedColumnParentColumnName = localizedColumnParentColumnName;
    this.localizedColumnVariants = new HashMap<>();
  }

  /**
   * Stores the holder's selections and forwards the same holder, not this column, to every column
   * info, so all levels share one source; a null holder throws before anything is changed.
   */
  void cascadeLocaleSelections(final LocaleSelectionsHolder localeSelectionsHolder) {
    this.localeSelections = Objects.requireNonNull(localeSelectionsHolder).getLocaleSelections();
    columnInfos.values().forEach(ci -> ci.cascadeLocaleSelections(localeSelectionsHolder));
  }

  @Override
  @JsonIgnore
  public LocaleSelections getLocaleSelections() {
    return localeSelections;
  }

  public SourceType getSourceType() {
    return sourceType;
  }

  /**
   * Returns null when the transformer id has no info; the ordering comparator in MappedTable
   * dereferences this result without a check.
   */
  public ColumnInfo getColumnInfo(final String transformerId) {
    return columnInfos.get(transformerId);
  }

  public void addColumnInfo(final String transformerId, final ColumnInfo columnInfo) {
    columnInfos.put(transformerId, columnInfo);
  }

  public void removeColumnInfo(final String transformerId) {
    columnInfos.remove(transformerId);
  }

  /**
   * Returns the live map, so changes made by callers alter this column and its equality.
   */
  public Map<String, ColumnInfo> getColumnInfos() {
    return columnInfos;
  }

  public void setColumnInfos(final Map<String, ColumnInfo> columnInfos) {
    this.columnInfos = Objects.requireNonNull(columnInfos);
  }

  public MappedColumn getParseableMappedColumnVariant() {
    return parseableMappedColumnVariant;
  }

  public void setParseableMappedColumnVariant(final MappedColumn parseableMappedColumnVariant) {
    this.parseableMappedColumnVariant = parseableMappedColumnVariant;
  }

  public MappedColumn getUnparseableMappedColumnVariant() {
    return unparseableMappedColumnVariant;
  }

  public void setUnparseableMappedColumnVariant(final MappedColumn unparseableMappedColumnVariant) {
    this.unparseableMappedColumnVariant = unparseableMappedColumnVariant;
  }

  public boolean isLocalized() {
    return isLocalized;
  }

  public void setLocalized(boolean localized) {
    isLocalized = localized;
  }

  public String getLocaleCode() {
    return localeCode;
  }

  public void setLocaleCode(String localeCode) {
    this.localeCode = localeCode;
  }

  public SourcedColumnName getLocalizedColumnParentColumnName() {
    return localizedColumnParentColumnName;
  }

  public void setLocalizedColumnParentColumnName(SourcedColumnName localizedColumnParentColumnName) {
    this.localizedColumnParentColumnName = localizedColumnParentColumnName;
  }

  public MappedColumn getLocalizedColumnParentColumn() {
    return localizedColumnParentColumn;
  }

  public void setLocalizedColumnParentColumn(MappedColumn localizedColumnParentColumn) {
    this.localizedColumnParentColumn = localizedColumnParentColumn;
  }

  /**
   * Live map keyed by locale code; the Sanitizer fills it after deserialization.
   */
  public Map<String, MappedColumn> getLocalizedColumnVariants() {
    return localizedColumnVariants;
  }

  public void setLocalizedColumnVariants(Map<String, MappedColumn> localizedColumnVariants) {
    this.localizedColumnVariants = Objects.requireNonNull(localizedColumnVariants);
  }

  /**
   * A second variant with the same locale code replaces the first.
   */
  public void addLocalizedColumnVariant(String localeCode, MappedColumn localizedColumnVariant) {
    this.localizedColumnVariants.put(localeCode, localizedColumnVariant);
  }

  /**
   * Linked columns are left out because a parent and its variants point at each other, so
   * comparing them would recurse. Cascaded selections are included, so two columns that are
   * otherwise equal can differ until both have received the same cascade.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final MappedColumn that = (MappedColumn) o;
    return Objects.equals(localeSelections, that.localeSelections) &&
        this.isLocalized == that.isLocalized &&
        Objects.equals(this.localizedColumnParentColumnName, that.localizedColumnParentColumnName) &&
        Objects.equals(this.localeCode, that.localeCode) &&
        sourceType == that.sourceType &&
        Objects.equals(columnInfos, that.columnInfos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(localeSelections, isLocalized, localizedColumnParentColumnName, localeCode, sourceType, columnInfos);
  }

  /**
   * Appends an underscore and the locale code to the parent's bare name and drops the parent's
   * source type; for example, parent "price" with "fr" gives LOCALIZED "price_fr".
   */
  public static SourcedColumnName getLocalizedColumnVariantName(SourcedColumnName localizationParentColumnName, String localeCode) {
    return new SourcedColumnName(SourceType.LOCALIZED, localizationParentColumnName.getName() + "_" + localeCode);
  }

  /**
   * Leaves out the linked columns for the same reason as equals: printing them would loop through
   * parent and variants.
   */
  @Override
  public String toString() {
    return "{" +
        "\"localeSelections\":" + localeSelections +
        ",\"sourceType\":\"" + sourceType + '\"' +
        ",\"columnInfos\":" + columnInfos +
        ",\"isLocalized\":" + isLocalized +
        ",\"localeCode\":\"" + localeCode + '\"' +
        ",\"localizedColumnParentColumnName\":" + localizedColumnParentColumnName +
        '}';
  }
}
