/*
 * Top-level result that maps namespaced table names to MappedTable, with one set of locale
 * selections for all of them. The constructor is used both by Jackson and by the Builder. It hands
 * itself as the holder to every table, so tables, columns and column infos all read these
 * selections. The class has no setters, but the map and the tables it returns are mutable.
 */
package com.branerix.idc.sdk.model.transformer;

import com.branerix.dmp.common.datalake.client.model.LocaleSelections;
import com.branerix.idc.sdk.model.namespace.NamespacedTableName;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class MappingGeneratorResponse implements LocaleSelectionsHolder {

  private final LocaleSelections localeSelections;
  private final Map<NamespacedTableName, MappedTable> tableResponses;

  @JsonCreator
  private MappingGeneratorResponse(
      @JsonProperty("localeSelections") final LocaleSelections localeSelections,
      @JsonProperty("tableResponses") final Map<NamespacedTableName, MappedTable> tableResponses) {
    this.localeSelections = localeSelections;
    // The table map must not be null; localeSelections may be null, and the tables then store
    // null.
    this.tableResponses = Objects.requireNonNull(tableResponses);
    // localeSelections is assigned first because each table reads it back from this during the
    // cascade.
    this.tableResponses.values().stream().forEach(mt -> mt.cascadeLocaleSelections(this));
  }

  @Override
  public LocaleSelections getLocaleSelections() {
    return localeSelections;
  }

  public MappedTable getTableResponse(final NamespacedTableName table) {
    return tableResponses.get(table);
  }

  public Map<NamespacedTableName, MappedTable> getTableResponses() {
    return tableResponses;
  }

  @SuppressWarnings("UnusedReturnValue")
  public static final class Builder {

    private LocaleSelections localeSelections;
    private final Map<NamespacedTableName, MappedTable> tableResponses;

    /**
     * Starts from a new default LocaleSelections instead of null.
     */
    public Builder() {
      this.localeSelections = new LocaleSelections();
      this.tableResponses = new HashMap<>();
    }

    public Builder withLocaleSelections(LocaleSelections localeSelections) {
      this.localeSelections = localeSelections;
      return this;
    }

    public Builder addTableResponse(
        final NamespacedTableName table, final MappedTable tableResponse) {
      tableResponses.put(Objects.requireNonNull(table), Objects.requireNonNull(tableResponse));
      return this;
    }

    /**
     * Hands over the builder's own map without copying, and cascades selections into every table
     * added so far.
     */
    public MappingGeneratorResponse build() {
      return new MappingGeneratorResponse(localeSelections, tableResponses);
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final MappingGeneratorResponse response = (MappingGeneratorResponse) o;
    // Only the table map is compared; localeSelections is ignored here, although each table
    // compares its own cascaded copy.
    return Objects.equals(tableResponses, response.tableResponses);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tableResponses);
  }

  @Override
  public String toString() {
    return "{" +
        "\"localeSelections\":" + localeSelections +
        ",\"tableResponses\":" + tableResponses +
        '}';
  }

}
