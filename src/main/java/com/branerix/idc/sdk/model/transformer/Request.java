package com.branerix.idc.sdk.model.transformer;

import com.branerix.idc.sdk.model.namespace.Namespace;
import com.branerix.idc.sdk.model.namespace.NamespacedTableName;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonCreator;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sf.jsqlparser.schema.Table;

/**
 * The request to generate reformatter table and view information.
 *
 */
public final class Request {

    /**
     * The default namespace to use when the table name does not define one.
     */
    @JsonProperty
    private final Namespace defaultNamespace;

    /**
     * The physical tables to operate on.
     */
    private final Map<NamespacedTableName, List<SourcedColumnName>> tables;

    /**
     * The strategy of how to determine the partition source.
     */
    private final PartitionSourceStrategy partitionSourceStrategy;

    /**
     * The transformer identifiers for the table/view configurations that have already been generated.
     */
    private final Set<String> transformerIds;

    /**
     * Creates an object that contains a fully-formed client request.
     *
     * @param defaultNamespace         The default namespace to use when the table name does not define one
     * @param partitionSourceStrategy  The {@link PartitionSourceStrategy} to use
     * @param tables                   The tables to operate upon
     * @param transformerIds           The transformer identifiers for the table/view configurations that have already been generated
     */
    @JsonCreator
    private Request(@JsonProperty("defaultNamespace") Namespace defaultNamespace,
        @JsonProperty("partitionSourceStrategy") PartitionSourceStrategy partitionSourceStrategy,
        @JsonProperty("tables") Map<NamespacedTableName, List<SourcedColumnName>> tables,
        @JsonProperty("transformerIds") Set<String> transformerIds) {

        // The default namespace and the partition source strategy may be null; only the tables and
        // the transformer identifiers are required.
        this.defaultNamespace = defaultNamespace;
        this.tables = Objects.requireNonNull(tables);
        this.partitionSourceStrategy = partitionSourceStrategy;
        // The maps and sets are stored as given rather than copied, so later changes the caller
        // makes to them show through this request.
        this.transformerIds = Objects.requireNonNull(transformerIds);
    }

    /**
     * Creates an object that contains a client request built from parsed tables, each without columns.
     *
     * @param defaultNamespace         The default namespace
     * @param partitionSourceStrategy  The {@link PartitionSourceStrategy} to use
     * @param parsedTables             The tables that were parsed from the user's incoming query
     * @param transformerIds           The transformer identifiers for the table/view configurations that have already been generated
     */
    private Request(
        Namespace defaultNamespace, PartitionSourceStrategy partitionSourceStrategy, List<Table> parsedTables,
        Set<String> transformerIds
    ) {

        // This constructor is private and is not called by the builder, so it is reachable only
        // from within this class.
        this.defaultNamespace = defaultNamespace;
        this.partitionSourceStrategy = partitionSourceStrategy;

        // A HashMap is used, so two parsed tables that resolve to the same namespaced name
        // collapse into a single entry.
        this.tables = new HashMap<>();
        for (final Table parsedTable : parsedTables) {
            // Each parsed table starts with an empty column list, and the default namespace is
            // passed along for tables whose names do not carry one.
            tables.put(new NamespacedTableName(defaultNamespace, parsedTable), Collections.emptyList());
        }

        // Unlike the other constructor, this one does not null-check the transformer identifiers.
        this.transformerIds = transformerIds;
    }

    /**
     * Returns the map of tables along with their columns (if applicable).
     *
     * @return the tables
     */
    public Map<NamespacedTableName, List<SourcedColumnName>> getTables() {

        return tables;
    }

    /**
     * Returns the transformer identifiers for the table/view configurations that have already been generated.
     *
     * @return the transformer identifiers
     */
    public Set<String> getTransformerIds() {

        return transformerIds;
    }

    /**
     * Returns the strategy to be used when determining the partition source.
     *
     * @return the partition source strategy
     */
    public PartitionSourceStrategy getPartitionSourceStrategy() {

        return partitionSourceStrategy;
    }

    /**
     * Builder for the {@link Request}
     */
    public static final class Builder {

        /**
         * The default namespace for the request.
         */
        private Namespace defaultNamespace;

        /**
         * The tables being acted upon along with their columns (if applicable).
         */
        private final Map<NamespacedTableName, List<SourcedColumnName>> tables;

        /**
         * The strategy to use when determining the partition source.
         */
        private final PartitionSourceStrategy partitionSourceStrategy;

        /**
         * The identifiers for the transformers that have already been generated.
         */
        private final Set<String> transformerIds;

        /**
         * Builder used to generate the {@link Request}.
         *
         * @param partitionSourceStrategy  The {@link PartitionSourceStrategy} to use
         * @param tables                   The tables to operate upon
         * @param transformerIds           The transformer IDs to associate with the tables
         */
        public Builder(
            PartitionSourceStrategy partitionSourceStrategy, Map<NamespacedTableName, List<SourcedColumnName>> tables,
            Set<String> transformerIds
        ) {

            // None of these arguments are checked here; a null tables map or a null identifier set
            // fails only when build is called.
            this.partitionSourceStrategy = partitionSourceStrategy;
            this.tables = tables;
            this.transformerIds = transformerIds;
        }

        /**
         * Sets the default namespace to use when the table name does not define one, such as {@code namespace.tablename}.
         *
         * @param defaultNamespace The namespace
         * @return The builder object
         */
        public Builder withDefaultNamespace(Namespace defaultNamespace) {

            this.defaultNamespace = defaultNamespace;
            return this;
        }

        /**
         * Builds the {@link Request} entity.
         *
         * @return The built request
         */
        public Request build() {

            // This always uses the constructor that takes a map, which rejects a null tables map
            // or a null set of identifiers.
            return new Request(defaultNamespace, partitionSourceStrategy, tables, transformerIds);
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Request request = (Request) o;
        // The strategy is compared with ==, which means it is compared by reference.
        return partitionSourceStrategy == request.partitionSourceStrategy && Objects.equals(defaultNamespace, request.defaultNamespace) &&
            Objects.equals(tables, request.tables) && Objects.equals(transformerIds, request.transformerIds);
    }

    @Override
    public int hashCode() {

        return Objects.hash(defaultNamespace, partitionSourceStrategy, tables, transformerIds);
    }

    @Override
    public String toString() {

        return "{\"defaultNamespace\":" + defaultNamespace + ",\"tables\":" + tables + ",\"partitionSourceStrategy\":" +
            partitionSourceStrategy +
            ",\"transformerIds\":" + transformerIds + '}';
    }
}
