/*
 * Builds key material for the SSL tests. The constructor runs the JDK's keytool twice into one
 * PKCS12 file in a fresh temporary directory, creating RSA key pairs "server" and "other", and
 * then loads that file. clientContext trusts every certificate in the store, while startServer
 * copies only the "server" entry into a store of its own, so the server always presents that key.
 * Each server thread serves a single client, so tests call startServer once per connection.
 */
package com.valtarex.testutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** A key store made by keytool for the SSL tests, and a TLS server on 127.0.0.1 that uses it. */
public final class TestKeys
{
    /**
     * One password protects both the store and each key entry; keytool, the load and every key
     * lookup all use it.
     */
    public static final char[] PASSWORD = "changeit".toCharArray();
    public final KeyStore keyStore;

    public TestKeys() throws Exception
    {
        File dir = Files.createTempDirectory("keys").toFile();
        File store = new File(dir, "test.p12");
        for (String alias : new String[] { "server", "other" })
        {
            // keytool is taken from the running JDK's java.home, so PATH does not matter. The
            // certificates are valid for two days, and inheritIO sends keytool's output to the
            // test log.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .inheritIO().start();
            // A non-zero exit stops construction, so no test runs against a half-filled store.
            if (p.waitFor() != 0)
                throw new IllegalStateException("keytool failed");
        }
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store))
        {
            keyStore.load(in, PASSWORD);
        }
    }

    public X509Certificate certificate(String alias) throws Exception
    {
        // KeyStore.getCertificate returns null for an unknown alias, so this returns null in that
        // case.
        return (X509Certificate) keyStore.getCertificate(alias);
    }

    /** A client context that trusts the key store's certificates. */
    public SSLContext clientContext() throws Exception
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The factory is initialised with the whole store, so both "server" and "other" become
        // trusted.
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // With no key managers, the client presents no certificate of its own.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /** Starts a server on 127.0.0.1 that takes one connection, completes its handshake and echoes one byte. */
    public SSLServerSocket startServer() throws Exception
    {
        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store, ready for the single entry below.
        serverStore.load(null, null);
        // Only the "server" key is copied, so the server can never present "other".
        serverStore.setKeyEntry("server", keyStore.getKey("server", PASSWORD), PASSWORD,
                keyStore.getCertificateChain("server"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // The server accepts once. Any failure, such as the negative tests abandoning the
            // handshake, is swallowed so the thread simply ends.
            try (SSLSocket s = (SSLSocket) server.accept())
            {
                s.startHandshake();
                int b = s.getInputStream().read();
                s.getOutputStream().write(b);
                s.getOutputStream().flush();
            }
            catch (Exception ignored)
            {
            }
        });
        // A daemon thread that is still waiting in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }
}
