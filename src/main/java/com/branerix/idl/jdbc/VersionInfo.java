package com.branerix.idl.jdbc;

import java.io.InputStream;
import java.util.Properties;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The driver's name and version, read from the version resource the build writes. A missing or
 * unreadable resource leaves the name "unknown" and the version "0.0", so asking for the version
 * never fails.
 */
public class VersionInfo {
    private static final Logger log = LoggerFactory.getLogger(VersionInfo.class);

    static final String VERSION_RESOURCE = "com/branerix/idl/jdbc/version.properties";

    private String name = "unknown";
    private String version = "0.0";
    private int majorVersion;
    private int minorVersion;

    public VersionInfo(Function<String, InputStream> resourceFinder) {
        // A null stream from the finder fails in load and is caught like an unreadable resource;
        // the try skips closing a null resource.
        try (InputStream stream = resourceFinder.apply(VERSION_RESOURCE)) {
            Properties properties = new Properties();
            properties.load(stream);
            // A key missing from the file keeps its default.
            name = properties.getProperty("name", name);
            version = properties.getProperty("version", version);
        } catch (Exception e) {
            log.warn("Unable to read the driver version from {}", VERSION_RESOURCE, e);
        }
        // "1.2.3-SNAPSHOT" gives major 1 and minor 2; a part that is not a number counts as 0.
        String[] parts = version.split("[.-]");
        // Parsing runs after the try, so the default "0.0" also gives major 0 and minor 0.
        majorVersion = parseVersionPart(parts, 0);
        minorVersion = parseVersionPart(parts, 1);
    }

    private static int parseVersionPart(String[] parts, int index) {
        try {
            // A part past the end counts as 0: "2" gives major 2, minor 0.
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getName() {
        return name;
    }

    public String getDriverVersion() {
        return version;
    }

    public int getDriverMajorVersion() {
        return majorVersion;
    }

    public int getDriverMinorVersion() {
        return minorVersion;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
