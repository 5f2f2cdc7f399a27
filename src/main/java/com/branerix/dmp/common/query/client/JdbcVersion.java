package com.branerix.dmp.common.query.client;

import com.branerix.idl.shaded.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds the JDBC driver version reported by the service and whether an update is available, bound
 * from JSON by Jackson.
 */
public class JdbcVersion {
    /**
     * Jackson creates instances through this constructor, reading the JSON property
     * "currentVersion" into version.
     */
    public JdbcVersion(@JsonProperty("updateAvailable") boolean updateAvailable,
                       @JsonProperty("currentVersion") String version) {
        this.updateAvailable = updateAvailable;
        this.version = version;
    }

    @JsonProperty("updateAvailable")
    private boolean updateAvailable;

    @JsonProperty("currentVersion")
    private String version;

    /**
     * Two instances are equal when both the flag and the version match; the other object's version
     * is dereferenced, so it must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JdbcVersion)
            return ((JdbcVersion) obj).isUpdateAvailable() == this.updateAvailable
                    && ((JdbcVersion) obj).getVersion().equals(this.version);
        else return false;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getVersion() {
        return version;
    }
}
