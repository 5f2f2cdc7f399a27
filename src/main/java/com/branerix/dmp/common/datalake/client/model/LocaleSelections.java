/*
 * Jackson-bound settings object that holds a version, a list of LocaleSelection positions, a
 * default code and a fallback flag, with value equality over those four fields.
 */
package com.branerix.dmp.common.datalake.client.model;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LocaleSelections {
    private int version;

    /**
     * Per-instance logger used only for trace output; it is not part of equals or hashCode.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());
    private List<LocaleSelection> positions;
    private String defaultCode;
    private boolean isFallbackEnabled = false;

    public List<LocaleSelection> getPositions() {
        return positions;
    }

    public void setPositions(List<LocaleSelection> positions) {
        this.positions = positions;
    }

    public String getDefaultCode() {
        return defaultCode;
    }

    public void setDefaultCode(String defaultCode) {
        // Uses a placeholder, so the message is only formatted when trace logging is on.
        log.trace("setDefaultCode({}) called...", defaultCode);

        this.defaultCode = defaultCode;
    }

    /**
     * Fixes the JSON name as isFallbackEnabled; by bean naming, a boolean getter isX would
     * otherwise map to fallbackEnabled.
     */
    @JsonProperty("isFallbackEnabled")
    public boolean isFallbackEnabled() {
        return isFallbackEnabled;
    }

    public void setFallbackEnabled(boolean isFallbackEnabled) {
        log.trace("setFallbackEnabled(" + isFallbackEnabled + ") called...");

        this.isFallbackEnabled = isFallbackEnabled;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LocaleSelections that = (LocaleSelections) o;
        // positions is compared with List.equals, so order matters, and LocaleSelection must
        // implement equals for a content comparison.
        return version == that.version && isFallbackEnabled == that.isFallbackEnabled && Objects.equals(positions, that.positions) &&
            Objects.equals(defaultCode, that.defaultCode);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the equals and hashCode
        // contract.
        return Objects.hash(version, positions, defaultCode, isFallbackEnabled);
    }
}
