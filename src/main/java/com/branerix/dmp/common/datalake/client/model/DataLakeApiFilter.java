/*
 * Builds a data lake query filter as a map from property name to a list whose first element is an
 * operator and whose remaining elements are its values, and renders that map as query text through
 * toString. One property, named at construction, is the last-modified time. setLowerBound and
 * setUpperBound rewrite that property's list in place, and adding an upper bound turns a ge
 * predicate into a range. toString prints that property as a bracketed interval and every other
 * property as its operator and first value in quotes. The map constructor copies each list into a
 * new ArrayList, so the bound setters can edit it without touching the caller's lists.
 */
package com.branerix.dmp.common.datalake.client.model;

import com.branerix.idl.shaded.org.springframework.util.Assert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataLakeApiFilter {
    /**
     * Each value list holds the operator at index 0 and its operands after it, for example [range,
     * lower, upper] or [ge, lower]; getOperator needs at least two elements.
     */
    private Map<String, List<String>> predicates = new HashMap<>();
    /**
     * Key of the predicate that the bound setters edit and toString renders as an interval; both
     * constructors leave it non-blank.
     */
    private String lastModifiedPropertyName;

    public DataLakeApiFilter(Map<String, List<String>> predicates, String lastModifiedPropertyName) {
        if (predicates != null) {
            // Copies each list so that later bound changes stay inside this filter; a null list
            // value makes the ArrayList copy throw NullPointerException.
            predicates.forEach((key, list) -> this.predicates.put(key, new ArrayList<>(list)));
        }

        Assert.hasText(lastModifiedPropertyName, "lastModifiedPropertyName must be specified.");
        this.lastModifiedPropertyName = Objects.requireNonNull(lastModifiedPropertyName);
    }

    /**
     * Filters on the document name; dl_document_date is the last-modified property, so the filter
     * can be sorted and paged on it, while setUpperBound and setLowerBound fail for want of a
     * dl_document_date predicate.
     */
    public DataLakeApiFilter(String tableName) {
        Assert.hasText(tableName, "tableName must be specified.");
        lastModifiedPropertyName = "dl_document_date";
        predicates = new HashMap<>(1);
        // Arrays.asList gives a list whose elements can be replaced but which cannot grow;
        // toString renders it as dl_document_name eq "orders" for the table name orders.
        predicates.put("dl_document_name", Arrays.asList("eq", tableName));
    }

    public String getLastModifiedPropertyName() {
        return lastModifiedPropertyName;
    }

    public void setUpperBound(String isoTimestamp) {
        Assert.hasText(isoTimestamp, "isoTimestamp must be specified.");

        // Bounds can only change on an existing last-modified predicate; neither setter creates
        // one.
        if (!predicates.containsKey(lastModifiedPropertyName)) {
            throw new IllegalStateException("Extended time series retrieval is not supported when there is no " + lastModifiedPropertyName + " predicate.");
        }

        List<String> operatorThenValues = predicates.get(lastModifiedPropertyName);
        // Throws IllegalArgumentException if the list has fewer than two elements, before anything
        // is changed.
        String operator = getOperator(operatorThenValues);

        switch (operator) {
            case "range":
                // A range must be exactly [range, lower, upper], and index 2 is the upper bound
                // that gets replaced.
                Assert.isTrue(operatorThenValues.size() == 3, "The range operator requires 2 values; got:  " + operatorThenValues);
                operatorThenValues.set(2, isoTimestamp);
                break;

            // An open lower bound is closed: [ge, t1] becomes [range, t1, t2], so t1 stays the
            // lower bound; a list that already has a third element has it overwritten instead.
            case "ge":
                operatorThenValues.set(0, "range");
                if (operatorThenValues.size() < 3) {
                    operatorThenValues.add(isoTimestamp);
                }
                else {
                    operatorThenValues.set(2, isoTimestamp);
                }
                break;

            // Any other operator, such as eq, is rejected and the predicate is left as it was.
            default:
                throw new IllegalArgumentException("Unsupported predicate operator for extended time series retrieval:  " + operator);
        }
    }

    /**
     * Works like setUpperBound but only ever replaces index 1, so the list keeps its size and its
     * operator.
     */
    public void setLowerBound(String isoTimestamp) {
        Assert.hasText(isoTimestamp, "isoTimestamp must be specified.");

        if (!predicates.containsKey(lastModifiedPropertyName)) {
            throw new IllegalStateException("Extended time series retrieval is not supported when there is no " + lastModifiedPropertyName + " predicate.");
        }

        List<String> operatorThenValues = predicates.get(lastModifiedPropertyName);
        String operator = getOperator(operatorThenValues);

        switch (operator) {
            case "range":
                Assert.isTrue(operatorThenValues.size() == 3, "The range operator requires 2 values; got:  " + operatorThenValues);
                // Index 1 is the lower bound in both range and ge lists, so only the value
                // changes.
                operatorThenValues.set(1, isoTimestamp);
                break;

            case "ge":
                // [ge, t1] becomes [ge, t0]; no upper bound is added.
                operatorThenValues.set(1, isoTimestamp);
                break;

            default:
                throw new IllegalArgumentException("Unsupported predicate operator for extended time series retrieval:  " + operator);
        }
    }

    /**
     * Direct access to the predicate state.
     */
    Map<String, List<String>> getPredicates() {
        // Returns the live map, not a copy, so edits made through it and later bound changes are
        // visible on both sides.
        return predicates;
    }

    private String getOperator(List<String> operatorThenValues) {
        // The message names the last-modified property even when toString calls this for another
        // key.
        if (operatorThenValues.size() < 2) {
            throw new IllegalArgumentException(lastModifiedPropertyName + " predicate must contain at least an operator and one value; got: " + " " + operatorThenValues);
        }

        return operatorThenValues.get(0);
    }

    @Override
    public String toString() {
        StringBuilder strbuf = new StringBuilder();

        // HashMap iteration order is unspecified, so the clauses can appear in any order.
        for (Map.Entry<String, List<String>> predicate : predicates.entrySet()) {
            String propertyName = predicate.getKey();
            List<String> operatorThenValues = predicate.getValue();
            // A predicate with fewer than two elements makes the whole toString call throw.
            String operator = getOperator(operatorThenValues);
            strbuf
                .append(propertyName)
                .append(' ')
                .append(operator)
                .append(' ');

            if (lastModifiedPropertyName != null && lastModifiedPropertyName.equals(propertyName)) {
                // [range, a, b] on the last-modified property renders as "dl_document_date range
                // [a, b]".
                if ("range".equals(operator)) {
                    Assert.isTrue(operatorThenValues.size() == 3, "The range operator requires 2 values; got:  " + operatorThenValues);
                    strbuf
                        .append('[')
                        .append(operatorThenValues.get(1))
                        .append(", ")
                        .append(operatorThenValues.get(2))
                        .append(']');
                }
                else if ("eq".equals(operator)) {
                    // eq renders as a one-point interval: [eq, t] gives "eq [t, t]".
                    strbuf
                        .append('[')
                        .append(operatorThenValues.get(1))
                        .append(", ")
                        .append(operatorThenValues.get(1))
                        .append(']');
                }
                else {
                    // Other operators, such as ge, print the bare first value, for example "ge
                    // t1".
                    strbuf.append(operatorThenValues.get(1));
                }
            }
            else {
                // Properties other than the last-modified one print only their first value, in
                // quotes; any later values are not rendered.
                strbuf
                    .append('"')
                    .append(operatorThenValues.get(1))
                    .append('"');
            }

            strbuf.append(" and ");
        }

        // Removes the trailing " and " (five characters); an empty predicate map yields an empty
        // string.
        if (strbuf.length() >= 5) {
            // chop last 'and'
            strbuf.setLength(strbuf.length() - 5);
        }

        return strbuf.toString();
    }
}
