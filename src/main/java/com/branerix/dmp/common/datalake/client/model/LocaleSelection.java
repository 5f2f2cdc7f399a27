/*
 * Holds a locale code for a numbered position, filled through its setters or by JSON binding that
 * skips unknown fields. Equality and hashing both use the position together with the code, so two
 * selections that agree on both count as the same key in a set or map.
 */
package com.branerix.dmp.common.datalake.client.model;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * One entry of the locale selections: the locale code chosen for a position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocaleSelection {
    private int position;
    private String code;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LocaleSelection that = (LocaleSelection) o;
        // Objects.equals lets two null codes match, so two selections at position 0 with no code
        // are equal.
        return position == that.position && Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(position, code);
    }
}
