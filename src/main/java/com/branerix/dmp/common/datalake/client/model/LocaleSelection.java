package com.branerix.dmp.common.datalake.client.model;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
}
