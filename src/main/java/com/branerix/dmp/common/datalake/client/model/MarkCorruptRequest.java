/*
 * Mutable pair of a data lake id and a corrupt flag with no validation; corrupt is false until it
 * is set.
 */
package com.branerix.dmp.common.datalake.client.model;

public class MarkCorruptRequest {
    private String datalakeId;
    private boolean corrupt;

    public String getDatalakeId() {
        return datalakeId;
    }

    public void setDatalakeId(String datalakeId) {
        this.datalakeId = datalakeId;
    }

    public boolean isCorrupt() {
        return corrupt;
    }

    public void setCorrupt(boolean corrupt) {
        this.corrupt = corrupt;
    }
}
