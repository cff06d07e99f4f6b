/*
 * Checks this package's SslSockets against a local TLS echo server from TestKeys. createSslSocket
 * must return a socket whose handshake is complete and which carries a byte both ways. Invalid
 * arguments must end in an exception. The LruMap session cache must hold no more than
 * getCacheSize() entries.
 */
package com.valtarex.kvm.comm.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
    void createSslSocketHandsBackASocketThatFinishedItsHandshake() throws Exception
    {
        SSLServerSocket server = keys.startServer();
        SSLContext context = keys.clientContext();
        SSLSocket ssl = SslSockets.createSslSocket(null, "127.0.0.1", server.getLocalPort(), 5000,
                context.getSocketFactory().getDefaultCipherSuites(), context.getSocketFactory());
        assertTrue(ssl.getSession().isValid());
        // The byte goes to the server thread, which echoes it back, proving the channel works in
        // both directions.
        ssl.getOutputStream().write(7);
        assertEquals(7, ssl.getInputStream().read());
        ssl.close();
        server.close();
    }

    @Test
    void entryPointWithHiddenProtocolNameEndsInItsException() throws Exception
    {
        SSLServerSocket server = keys.startServer();
        try (Socket plain = new Socket("127.0.0.1", server.getLocalPort()))
        {
            // A plain socket that is already connected, with null suites and a null factory, must
            // make the call throw rather than return a socket.
            assertThrows(Exception.class, () -> SslSockets.openSslSocket(plain, "127.0.0.1",
                    server.getLocalPort(), 1000, null, null, null));
        }
        assertThrows(Exception.class, () -> SslSockets.createSslSocket(null, null, 1, 100, new String[0], null));
        server.close();
    }

    @Test
    void sessionCacheEvictsTheEldestAtItsSize()
    {
        // Access order true makes this a least-recently-used map. Inserting getCacheSize()+3 keys
        // leaves exactly getCacheSize(), and key 0, the oldest, is gone.
        LruMap cache = new LruMap(16, 0.75f, true);
        for (int i = 0; i < SslSockets.getCacheSize() + 3; i++)
            cache.put(i, i);
        assertEquals(SslSockets.getCacheSize(), cache.size());
        assertFalse(cache.containsKey(0));
    }
}
