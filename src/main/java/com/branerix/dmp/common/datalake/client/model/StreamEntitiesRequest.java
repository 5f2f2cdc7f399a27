/*
 * Mutable, chainable parameter set for streaming entities: an identity, a required
 * DataLakeApiFilter, and optional sort, page and records values. Each withX method calls the
 * matching setter and returns this, so the setters' checks apply in both styles. getFilterString
 * renders the filter as query text.
 */
package com.branerix.dmp.common.datalake.client.model;

import com.branerix.dmp.common.datalake.client.service.DataLakeIdentity;
import com.branerix.idl.shaded.org.springframework.util.Assert;

import java.util.Objects;

/**
 * Request object holder for streaming entities.
 */
public class StreamEntitiesRequest {
    private DataLakeIdentity identity;
    private DataLakeApiFilter filter;
    private String sort;
    private Integer page;
    private Integer records;

    public DataLakeIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(DataLakeIdentity identity) {
        // A null identity throws NullPointerException here, so a set identity is never null,
        // although an identity that was never set stays null.
        this.identity = Objects.requireNonNull(identity);
    }

    public StreamEntitiesRequest withIdentity(DataLakeIdentity identity) {
        setIdentity(identity);
        return this;
    }

    /**
     * @return filter string desired in request
     */
    public String getFilterString() {
        // Throws IllegalArgumentException if no filter was set; otherwise returns
        // DataLakeApiFilter.toString, for example dl_document_name eq "orders".
        Assert.notNull(filter, "filter must be specified.");
        return filter.toString();
    }

    public DataLakeApiFilter getFilter() {
        Assert.notNull(filter, "filter must be specified.");
        return filter;
    }

    /**
     * @param filter
     *            filter for the request
     */
    public void setFilter(DataLakeApiFilter filter) {
        Assert.notNull(filter, "filter must be specified.");
        this.filter = filter;
    }

    public StreamEntitiesRequest withFilter(DataLakeApiFilter filter) {
        setFilter(filter);
        return this;
    }

    public String getSort() {
        return sort;
    }

    /**
     *
     * @param sort
     *            the field to sort on and ascending/descending
     */
    public void setSort(String sort) {
        // sort, page and records take no checks: they accept null and stay null until set.
        this.sort = sort;
    }

    public StreamEntitiesRequest withSort(String sort) {
        setSort(sort);
        return this;
    }

    public Integer getPage() {
        return page;
    }

    /**
     * @param page
     *            the page offset number
     */
    public void setPage(Integer page) {
        this.page = page;
    }

    public StreamEntitiesRequest withPage(Integer page) {
        setPage(page);
        return this;
    }

    public Integer getRecords() {
        return records;
    }

    /**
     * @param records
     *            the number of records returned at a time
     */
    public void setRecords(Integer records) {
        this.records = records;
    }

    public StreamEntitiesRequest withRecords(Integer records) {
        setRecords(records);
        return this;
    }

    @Override
    public String toString() {
        // Prints the filter through its own toString, so a filter whose predicate lacks a value
        // makes this call throw too.
        return String.format("%s [identity=%s, filter=%s, sort=%s, page=%s, records=%s", getClass().getSimpleName(), identity, filter, sort, page, records);
    }
}
