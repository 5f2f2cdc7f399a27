/*
 * Opens a named resource by trying this class's loader, then the thread context loader, then the
 * system loader, and finally the file system. The file-system step searches the working directory
 * plus one directory derived from each class path entry, and returns the first existing match.
 * When nothing is found it throws IllegalStateException instead of returning null, so callers
 * always receive a stream they must close.
 */
package com.branerix.dmp.common.datalake.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFinder implements Function<String, InputStream> {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceFinder.class); 

    private Supplier<String> classpathSupplier;

    public ResourceFinder() {
        this(() -> System.getProperty("java.class.path"));
    }

    /**
     * A null supplier is rejected immediately rather than at the first lookup.
     */
    ResourceFinder(Supplier<String> classpathSupplier) {
        this.classpathSupplier = Objects.requireNonNull(classpathSupplier);
    }

    @Override
    public InputStream apply(String name) {
        InputStream stream = getClass().getClassLoader().getResourceAsStream(name);
        if (stream == null) {
            stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        }
        if (stream == null) {
            stream = ClassLoader.getSystemResourceAsStream(name);
        }
        if (stream == null) {
            List<Path> basePaths = new ArrayList<>();
            // The empty path resolves against the working directory, which is searched before any
            // class path directory.
            basePaths.add(Paths.get(""));

            String classpath = classpathSupplier.get();
            if (classpath != null) {
                LOG.debug("Scanning for directories in {}", classpath);

                for (String path : classpath.split(System.getProperty("path.separator"))) {
                    if (path.endsWith("*")) {
                        path = path.substring(0, path.length() - 1);
                    }

                    Path basePath = Paths.get(path);
                    // An entry like "lib/a.jar" walks up to "lib". A bare "a.jar" has no parent,
                    // ends as null and is skipped.
                    while (basePath != null && !Files.isDirectory(basePath)) {
                        basePath = basePath.getParent();
                    }

                    // The contains check keeps the same directory from being searched twice.
                    if (basePath != null && Files.isDirectory(basePath) && !basePaths.contains(basePath)) {
                        basePaths.add(basePath);
                    }
                }
            }

            for (Path basePath : basePaths) {
                Path path = basePath.resolve(name);
                LOG.debug("Looking for path {}", path);

                if (Files.exists(path)) {
                    try {
                        return Files.newInputStream(path);
                    } catch (IOException exc) {
                        throw new UncheckedIOException(exc);
                    } finally {
                        // This runs in finally, so "Found" is logged even when opening the file
                        // throws.
                        LOG.info("Found {} at {}", name, path);
                    }
                }
            }
        }
        if (stream == null) {
            throw new IllegalStateException("Unable to locate configuration: " + name);
        }

        return stream;
    }

}
