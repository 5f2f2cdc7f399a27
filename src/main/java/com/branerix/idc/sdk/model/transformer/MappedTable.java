/*
 * Holds one table's mapping: per-transformer table info, the columns keyed by sourced name in
 * insertion order, and a schema version. Every instance Jackson builds goes through the Sanitizer.
 * It links each UNPARSEABLE column with the DATA_CATALOG column of the same name, and each
 * LOCALIZED column with its parent, setting links that MappedColumn does not serialize.
 * cascadeLocaleSelections takes the selections from the enclosing holder and pushes them into the
 * table infos and the columns. getOrderedColumnList returns a per-transformer order by position,
 * then source type, then name.
 */
package com.branerix.idc.sdk.model.transformer;

import com.branerix.dmp.common.datalake.client.model.LocaleSelections;
import com.branerix.idc.sdk.model.datacatalog.SchemaVersion;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnore;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.branerix.idl.shaded.com.fasterxml.jackson.databind.util.StdConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The converter runs on each deserialized instance, so JSON lacking a DATA_CATALOG twin or a
 * localized parent fails with IllegalArgumentException.
 */
@JsonDeserialize(converter = MappedTable.Sanitizer.class)
public final class MappedTable implements LocaleSelectionsHolder {

  private static final Logger log = LoggerFactory.getLogger(MappedTable.class);

  private LocaleSelections localeSelections;

  private Map<String, TableInfo> tableInfos;
  /**
   * A LinkedHashMap keeps insertion order, which the filtered copies from getColumns(Set)
   * preserve.
   */
  private LinkedHashMap<SourcedColumnName, MappedColumn> columns;
  private SchemaVersion schemaVersion;

  public MappedTable() {
    this.tableInfos = new HashMap<>();
    this.columns = new LinkedHashMap<>();
  }

  /**
   * Stores the holder's selections and forwards the same holder to every table info and column; a
   * null holder throws.
   */
  public void cascadeLocaleSelections(final LocaleSelectionsHolder localeSelectionsHolder) {
    this.localeSelections = Objects.requireNonNull(localeSelectionsHolder).getLocaleSelections();
    tableInfos.values().stream().forEach(ti -> ti.cascadeLocaleSelections(localeSelectionsHolder));
    columns.values().stream().forEach(mc -> mc.cascadeLocaleSelections(localeSelectionsHolder));
  }

  @Override
  @JsonIgnore
  public LocaleSelections getLocaleSelections() {
    return localeSelections;
  }

  public TableInfo getTableInfo(String transformerId) {
    return tableInfos.get(transformerId);
  }

  public void addTableInfo(String transformerId, TableInfo tableInfo) {
    tableInfos.put(transformerId, tableInfo);
  }

  public void removeTableInfo(String transformerId) {
    tableInfos.remove(transformerId);
  }

  public Map<String, TableInfo> getTableInfos() {
    return tableInfos;
  }

  public void setTableInfos(Map<String, TableInfo> tableInfos) {
    this.tableInfos = tableInfos;
  }

  @JsonIgnore
  public List<MappedColumn> getOrderedColumnList(final String transformerId) {
    return getOrderedColumnListInternal(transformerId, getColumns());
  }

  @JsonIgnore
  public List<MappedColumn> getOrderedColumnList(final String transformerId, final Set<SourceType> sourceTypes) {
    return getOrderedColumnListInternal(transformerId, getColumns(sourceTypes));
  }

  /**
   * Sorts a copy, so the table's own order is untouched. Each column must have info for
   * transformerId and a non-null name; otherwise the comparator throws.
   */
  private static List<MappedColumn> getOrderedColumnListInternal(
      final String transformerId, final Map<SourcedColumnName, MappedColumn> columns) {
    final List<MappedColumn> list = new ArrayList<>(columns.values());
    list.sort(
        (mc1, mc2) -> {
          final ColumnInfo mc1ColumnInfo = mc1.getColumnInfo(transformerId);
          final ColumnInfo mc2ColumnInfo = mc2.getColumnInfo(transformerId);
          final int mc1Position = mc1ColumnInfo.getPosition();
          final int mc2Position = mc2ColumnInfo.getPosition();

          // Position 0 always sorts after every other position; for example, positions 3, 0, 1
          // sort as 1, 3, 0.
          if (mc1Position != mc2Position) {
            if (mc1Position == 0) {
              // Unpositioned column is moved to the end
              return 1;
            } else if (mc2Position == 0) {
              return -1;
            } else {
              return Integer.compare(mc1Position, mc2Position);
            }
          } else {
            // If same position, sort by source type, then column name

            final SourceType mc1SourceType = mc1.getSourceType();
            final SourceType mc2SourceType = mc2.getSourceType();

            // Enum compareTo follows the declaration order of SourceType.
            if (mc1SourceType != mc2SourceType) {
              return mc1SourceType.compareTo(mc2SourceType);
            } else {
              final String mc1Name = mc1ColumnInfo.getName();
              final String mc2Name = mc2ColumnInfo.getName();
              return mc1Name.compareTo(mc2Name);
            }
          }
        });
    log.trace("OrderedColumnListInternal:  {}", list);
    return list;
  }

  /**
   * Returns the live map; edits made through it change the table.
   */
  public LinkedHashMap<SourcedColumnName, MappedColumn> getColumns() {
    return columns;
  }

  /**
   * Returns a new LinkedHashMap holding the entries whose key type is in types, in the original
   * order. Keys from a map are distinct, so the merging function never runs. The values are the
   * table's own column objects.
   */
  @JsonIgnore
  public LinkedHashMap<SourcedColumnName, MappedColumn> getColumns(Set<SourceType> types) {
    return
        columns.entrySet().stream()
            .filter(e -> types.contains(e.getKey().getSourceType()))
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    Map.Entry::getValue,
                    (v1, v2) -> {
                      throw new IllegalStateException();
                    },
                    LinkedHashMap::new));
  }

  public MappedColumn getColumn(SourcedColumnName sourcedColumnName) {
    return columns.get(sourcedColumnName);
  }

  /**
   * Stores the given map without copying and returns this so calls can chain.
   */
  public MappedTable setColumns(LinkedHashMap<SourcedColumnName, MappedColumn> columns) {
    this.columns = columns;
    return this;
  }

  public MappedTable addColumn(SourcedColumnName sourcedColumnName, MappedColumn column) {
    this.columns.put(sourcedColumnName, column);
    return this;
  }

  public void removeColumn(SourcedColumnName sourcedColumnName) {
    columns.remove(sourcedColumnName);
  }

  public SchemaVersion getSchemaVersion() {
    return schemaVersion;
  }

  public void setSchemaVersion(SchemaVersion schemaVersion) {
    this.schemaVersion = schemaVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MappedTable that = (MappedTable) o;
    // Columns are compared through MappedColumn.equals, which includes each column's cascaded
    // selections.
    return Objects.equals(localeSelections, that.localeSelections) &&
        Objects.equals(tableInfos, that.tableInfos) &&
        Objects.equals(columns, that.columns) &&
        Objects.equals(schemaVersion, that.schemaVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(localeSelections, tableInfos, columns, schemaVersion);
  }

  @Override
  public String toString() {
    // schemaVersion is printed under the key validForLastUpdatedOn.
    return "{" +
        "\"localeSelections\":" + localeSelections +
        ",\"tableInfos\":" + tableInfos +
        ",\"columns\":" + columns +
        ",\"validForLastUpdatedOn\":" + schemaVersion +
        '}';
  }

  public static class Sanitizer extends StdConverter<MappedTable, MappedTable> {
    @Override
    public MappedTable convert(MappedTable value) {
      // The filtered map is a copy, but it holds the same column objects, so the links set below
      // take effect on the table itself.
      Map<SourcedColumnName, MappedColumn> unparseableColumns = value.getColumns(Collections.singleton(SourceType.UNPARSEABLE));
      unparseableColumns.forEach(
          (unparseableColumnName, unparseableColumn) -> {
            // The twin has the same bare name with DATA_CATALOG type; for example, UNPARSEABLE
            // "amount" pairs with DATA_CATALOG "amount", and the two then point at each other.
            MappedColumn dataCatalogColumn = value.getColumn(
                new SourcedColumnName(SourceType.DATA_CATALOG, unparseableColumnName.getName()));
            if (dataCatalogColumn == null) {
              throw new IllegalArgumentException(
                  "No data catalog column for unparseable column '" + unparseableColumnName.getName() + "'");
            } else {
              dataCatalogColumn.setUnparseableMappedColumnVariant(unparseableColumn);
              unparseableColumn.setParseableMappedColumnVariant(dataCatalogColumn);
            }
          });

      Map<SourcedColumnName, MappedColumn> localizedColumns = value.getColumns(Collections.singleton(SourceType.LOCALIZED));
      localizedColumns.forEach(
          (localizedColumnName, localizedColumn) -> {
            // The parent is found by the full sourced name stored on the localized column, so its
            // source type must match exactly.
            MappedColumn localeParentColumn = value.getColumn(localizedColumn.getLocalizedColumnParentColumnName());
            if (localeParentColumn == null) {
              throw new IllegalArgumentException(
                  "No parent locale column for localized column '" + localizedColumnName.getName() + "'");
            } else {
              localizedColumn.setLocalizedColumnParentColumn(localeParentColumn);
              // Variants are keyed by locale code; two localized columns with the same code under
              // one parent leave only the one processed last.
              localeParentColumn.addLocalizedColumnVariant(localizedColumn.getLocaleCode(), localizedColumn);
            }
          });

      return value;
    }
  }
}
