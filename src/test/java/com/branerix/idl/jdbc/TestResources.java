package com.branerix.idl.jdbc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Puts files such as InforCompass.yaml where the driver's ResourceFinder looks for them: in a
 * temporary folder on the current thread's context class loader. Each test class runs in a JVM of
 * its own, so the driver reads them when it first initializes there.
 */
final class TestResources {

    private TestResources() {
    }

    /**
     * @param namesAndContents file names each followed by its contents
     * @return the folder holding the files
     */
    static Path use(String... namesAndContents) {
        try {
            Path folder = Files.createTempDirectory("idl-jdbc-test");
            // Takes name and contents in pairs. An odd count throws ArrayIndexOutOfBoundsException
            // on the last name, after the earlier files are written.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                Files.write(folder.resolve(namesAndContents[i]), namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            // Only this thread's context loader changes. The parent is asked first, so a
            // same-named file from an earlier call on this thread is the one found.
            Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { folder.toUri().toURL() },
                    Thread.currentThread().getContextClassLoader()));
            return folder;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
