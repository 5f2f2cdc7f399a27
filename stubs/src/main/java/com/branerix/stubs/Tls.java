// TLS for the stand-ins: a self-signed certificate for localhost made at start, so no certificate is committed.
package com.branerix.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Makes one self-signed server certificate per process with the JDK's keytool and serves it as an SSLContext. */
public final class Tls {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static SSLContext context;
    private static Certificate certificate;

    private Tls() {
    }

    /** An SSLContext for com.sun.net.httpserver.HttpsServer holding a certificate for localhost and 127.0.0.1. */
    public static synchronized SSLContext serverContext() {
        if (context == null) {
            try {
                context = create();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Unable to make a self-signed certificate", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while making a self-signed certificate", e);
            }
        }
        return context;
    }

    /** Writes a PKCS12 trust store (password changeit) holding the certificate, for javax.net.ssl.trustStore. */
    public static synchronized File writeTrustStore(File file) throws IOException, GeneralSecurityException {
        serverContext();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("localhost", certificate);
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
        return file;
    }

    private static SSLContext create() throws IOException, GeneralSecurityException, InterruptedException {
        File dir = java.nio.file.Files.createTempDirectory("stubs-tls").toFile();
        File store = new File(dir, "server.p12");
        try {
            String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
            List<String> command = Arrays.asList(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD));
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "keytool.log")).start();
            if (process.waitFor() != 0 || !store.isFile()) {
                throw new IOException("keytool failed: " + new String(
                        java.nio.file.Files.readAllBytes(new File(dir, "keytool.log").toPath()), "UTF-8"));
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, PASSWORD);
            }
            certificate = keyStore.getCertificate("localhost");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            return ssl;
        } finally {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
            dir.delete();
        }
    }
}
