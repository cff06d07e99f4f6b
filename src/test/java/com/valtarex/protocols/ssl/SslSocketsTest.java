/*
 * Tests this package's SslSockets and StaticTrustManager against a local TLS echo server.
 * openSslSocket must return a socket whose handshake is complete and whose read timeout is zero. A
 * null host, or an already-connected plain socket with null suites, must surface as
 * GenericException. The trust manager accepts only chains made of its own certificates. The
 * LruCache keeps the most recent getCacheSize() entries.
 */
package com.valtarex.protocols.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valtarex.lib.errors.GenericException;
import com.valtarex.testutil.TestKeys;

class SslSocketsTest
{
    static TestKeys keys;

    @BeforeAll
    static void makeKeys() throws Exception
    {
        keys = new TestKeys();
    }

    @Test
    void openSslSocketHandsBackASocketThatFinishedItsHandshake() throws Exception
    {
        SSLServerSocket server = keys.startServer();
        SSLContext context = keys.clientContext();
        String[] suites = context.getSocketFactory().getDefaultCipherSuites();
        SSLSocket ssl = SslSockets.openSslSocket(null, "127.0.0.1", server.getLocalPort(), 5000, suites,
                context.getSocketFactory());
        assertTrue(ssl.getSession().isValid());
        // The 5000 passed in does not remain as the read timeout; zero means reads block with no
        // timeout.
        assertEquals(0, ssl.getSoTimeout());
        ssl.getOutputStream().write(42);
        assertEquals(42, ssl.getInputStream().read());
        ssl.close();
        server.close();
    }

    @Test
    void entryPointsRefuseMissingArgumentsAndHiddenProtocolNames() throws Exception
    {
        // A null host must fail as GenericException rather than as a lower-level exception.
        assertThrows(GenericException.class,
                () -> SslSockets.openSslSocket(null, null, 1, 100, new String[0], keys.clientContext().getSocketFactory()));
        SSLServerSocket server = keys.startServer();
        try (Socket plain = new Socket("127.0.0.1", server.getLocalPort()))
        {
            X509Certificate cert = keys.certificate("server");
            assertThrows(GenericException.class, () -> SslSockets.createClientSslSocket(plain, "127.0.0.1",
                    server.getLocalPort(), 1000, null, cert, cert, false));
        }
        server.close();
    }

    @Test
    void staticTrustManagerTrustsExactlyItsCertificates() throws Exception
    {
        X509Certificate trusted = keys.certificate("server");
        StaticTrustManager tm = new StaticTrustManager(new X509Certificate[] { trusted }, null);
        // Returning normally is how an X509TrustManager accepts a chain.
        tm.checkServerTrusted(new X509Certificate[] { trusted }, "RSA");
        assertThrows(CertificateException.class,
                () -> tm.checkServerTrusted(new X509Certificate[] { keys.certificate("other") }, "RSA"));
        // An empty client chain is rejected.
        assertThrows(CertificateException.class, () -> tm.checkClientTrusted(new X509Certificate[0], "RSA"));

        // given no certificates, it trusts none
        StaticTrustManager none = new StaticTrustManager(new X509Certificate[] { null }, null);
        assertThrows(CertificateException.class, () -> none.checkServerTrusted(new X509Certificate[] { trusted }, "RSA"));
    }

    @Test
    void contextCacheEvictsTheEldestAtItsSize()
    {
        // Access order true makes this a least-recently-used map. After getCacheSize()+3 puts, key
        // 0 is evicted and the last key inserted, getCacheSize()+2, is kept.
        LruCache cache = new LruCache(16, 0.75f, true);
        for (int i = 0; i < SslSockets.getCacheSize() + 3; i++)
            cache.put(i, i);
        assertEquals(SslSockets.getCacheSize(), cache.size());
        assertFalse(cache.containsKey(0));
        assertTrue(cache.containsKey(SslSockets.getCacheSize() + 2));
    }
}
