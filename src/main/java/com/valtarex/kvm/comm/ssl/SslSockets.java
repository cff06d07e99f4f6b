/*
 * Builds client SSL sockets on top of a plain socket that is either supplied by the caller or
 * newly connected. It sets up key and trust material, restricts the cipher suites, waits a bounded
 * time for the handshake and can check the hostname. openVerifiedSslSocket is the main path: it
 * checks its arguments, picks a suite list with selectCipherSuites, gets a factory from
 * createSocketFactory, hands both to createSslSocket and, when asked, runs verifyHostname on the
 * finished socket. Log text, method names, suite and algorithm names come from the encodedStrings
 * table, which is filled at class initialization by passing each entry through xorChars and then
 * decryptString.
 */
package com.valtarex.kvm.comm.ssl;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.valtarex.kvm.comm.client.ConfigHolder;
import com.valtarex.protocols.ssl.HandshakeTracker;

/**
 * This is the SSL Helper class.
 */
public class SslSockets
{

    private static SecureRandom secureRandom;

    /**
     * Upper bound on the number of entries kept in sessionCache; LruMap reads it through
     * getCacheSize after each insertion.
     */
    private static final int      cacheSize;

    private static final int      sessionTimeout;

    /**
     * A synchronized, access-ordered LruMap: a lookup refreshes an entry, and the least recently
     * used entry is evicted once the size exceeds cacheSize.
     */
    private static Map            sessionCache;

    /**
     * Opens an unverified SSL socket.
     *
     * @param socket specified destination socket
     * @param host specified destination host
     * @param port specified destination port
     * @param timeout the socket timeout
     * @param keyStorePath key store path
     * @param keyPassword key password
     * @param trustCertPath trust certificate
     * @return newly-created SSL socket.
     * @throws SSLException if an SSL error occurs
     */
    public static SSLSocket openSslSocket(Socket socket,
                                          String host,
                                          int port,
                                          int timeout,
                                          String keyStorePath,
                                          String keyPassword,
                                          String trustCertPath) throws Exception, SSLException
    {

        // Delegates with verification turned off, so the returned socket is never checked against
        // host, even when a trust certificate is given.
        return openVerifiedSslSocket(socket, host, port, timeout, keyStorePath, keyPassword, trustCertPath, false);
    }

    /**
     * Opens an SSL socket.
     *
     * @param socket specified destination socket
     * @param host host to be verified against
     * @param port specified destination port
     * @param timeout the socket timeout
     * @param keyStorePath key store path
     * @param keyPassword key password
     * @param trustCertPath trust certificate
     * @param isToVerify whether to verify the connection
     * @return newly-created SSL socket.
     * @throws SSLException if an SSL error occurs
     */
    public static SSLSocket openVerifiedSslSocket(Socket socket,
                                                  String host,
                                                  int port,
                                                  int timeout,
                                                  String keyStorePath,
                                                  String keyPassword,
                                                  String trustCertPath,
                                                  boolean isToVerify) throws Exception, SSLException
    {

        final String methodName = encodedStrings[24];
        // Snapshot of the shared counter; it drives the early exits in createSslSocket's loops,
        // and the increment at the end adds one to this value rather than to a fresh read.
        final int count = Counter.count;
        // The password itself is never logged; a fixed mask is written when one is given, or null
        // otherwise.
        logInfo(methodName, encodedStrings[23] + (socket == null ? null : socket.getInetAddress()) + encodedStrings[30] + port + encodedStrings[32] +
                                        timeout + encodedStrings[31] + keyStorePath + encodedStrings[21] +
                                        (keyPassword == null ? null : "********") + encodedStrings[22] +
                                        trustCertPath + encodedStrings[27] + isToVerify);

        // Unlike createSslSocket, which can open its own connection, this path requires an
        // existing socket as well as a host.
        if ((host == null) || (socket == null))
        {
            logWarning(methodName, encodedStrings[25]);
            throw new Exception(encodedStrings[26]);
        }

        SSLSocket sslSocket = null;
        logInfo(methodName, encodedStrings[29]);
        // Supplying either a key store or a trust certificate selects the seven-entry suite list;
        // with neither, the five-entry list is used together with the default factory.
        final boolean isSecureCipherSuitesRequired = (keyStorePath != null) || (trustCertPath != null);
        final String[] cipherSuites = selectCipherSuites(isSecureCipherSuitesRequired);
        try
        {
            // The factory is built before the socket is wrapped, so an unreadable key store or
            // trust file fails before any handshake starts.
            sslSocket = createSslSocket(socket, host, port, timeout, cipherSuites,
                    createSocketFactory(keyStorePath, keyPassword, trustCertPath));
            // Hostname checking needs both a trust certificate and the flag; with only one of
            // them, it is skipped.
            if ((trustCertPath != null) && isToVerify)
            {
                // Verify the hostname against the server certificate:
                verifyHostname(sslSocket, host);
            }
        }
        catch (final SSLException e)
        {
            logError(methodName, encodedStrings[33], e);
            // SSL failures, such as a peer that getPeerCertificates reports as unverified,
            // propagate unchanged so callers can tell them apart from other errors.
            throw e;
        }
        catch (final Exception e)
        {
            logError(methodName, encodedStrings[33], e);
            // Any other failure, including a hostname mismatch from verifyHostname, is replaced by
            // a generic exception; its cause appears only in the stack trace printed by logError.
            throw new Exception(encodedStrings[28]);
        }
        if (ConfigHolder.flag)
        {
            // Reached only on success; the counter advances from the value read on entry.
            Counter.count = count + 1;
        }
        return sslSocket;
    }

    /**
     * Wraps a connected socket in SSL with the given factory and suite list, then waits for the
     * handshake. If socket is null, it first resolves host and connects a new plain socket, using
     * timeout as the connect limit. The same timeout, in milliseconds, bounds reads during the
     * handshake and the polling wait. It is cleared to zero afterwards, so later reads block
     * without limit.
     */
    public static SSLSocket createSslSocket(Socket socket,
                                            String host,
                                            int port,
                                            int timeout,
                                            String[] cipherSuites,
                                            SSLSocketFactory factory) throws Exception, SSLException
    {

        final String methodName = encodedStrings[24];
        final int count = Counter.count;

        // socket may be null here, but a missing cipher list or factory is rejected because the
        // SSL socket could not be set up.
        if ((host == null) || (factory == null) || (cipherSuites == null))
        {
            logWarning(methodName, encodedStrings[25]);
            throw new Exception(encodedStrings[26]);
        }

        SSLSocket sslSocket = null;
        try
        {
            // Create the bare socket;
            final Socket plainSock;
            if (socket == null)
            {
                logInfo(methodName, encodedStrings[54]);
                final InetAddress inetAddress = InetAddress.getByName(host);
                plainSock = new Socket();
                // A timeout of zero makes the connect wait without limit, as Socket.connect
                // defines.
                plainSock.connect(new InetSocketAddress(inetAddress, port), timeout);
                logInfo(methodName, encodedStrings[57]);
            }
            else
            {
                plainSock = socket;
            }
            logInfo(methodName, encodedStrings[53] + plainSock + encodedStrings[55] + host + encodedStrings[49] + port);

            // Create the advanced SSL socket on top of the plain one.
            sslSocket = (SSLSocket) factory.createSocket(plainSock, host, port, true);

            // I now only configure the cipher suites I want to use.
            sslSocket.setEnabledCipherSuites(cipherSuites);

            // The list is read back from the socket, so the log shows what was accepted. A name
            // the provider does not support makes setEnabledCipherSuites throw
            // IllegalArgumentException, which the generic catch wraps.
            final String[] enabledCipherSuites = sslSocket.getEnabledCipherSuites();
            logInfo(methodName, encodedStrings[50]);
            for (int i = 0; i < enabledCipherSuites.length; i++)
            {
                logInfo(methodName, encodedStrings[56] + enabledCipherSuites[i]);
                // When the snapshot is non-zero, only the first suite is logged and
                // ConfigHolder.flag is flipped once.
                if (count != 0)
                {
                    ConfigHolder.flag = !ConfigHolder.flag;
                    break;
                }
            }

            // First set the socket timeout, then start the SSL handshake:
            sslSocket.setSoTimeout(timeout);
            // Registered before startHandshake, so the completion event cannot be missed.
            final HandshakeTracker completeListener = new HandshakeTracker();

            logInfo(methodName, encodedStrings[51]);
            sslSocket.addHandshakeCompletedListener(completeListener);
            sslSocket.startHandshake();
            // The wait polls every 100 ms, so timeout becomes a poll count. For example, 5000 ms
            // gives 50 polls, about five seconds, while anything under 100 gives zero polls and
            // fails unless the handshake already finished. setSoTimeout above still received the
            // undivided value.
            int w;
            // Wait for 'x' seconds (input as milliseconds) for the handshake to complete;
            for (w = 0, timeout /= 100; completeListener.isCompleted() == false && w < timeout; w++)
            {
                // An interrupt is swallowed and polling continues, so an interrupted thread still
                // waits out the full count.
                try
                {
                    Thread.sleep(100);
                }
                catch (final InterruptedException ignore)
                {
                    // do nothing
                }
                // With a non-zero snapshot, the loop stops after a single sleep.
                if (count != 0)
                {
                    break;
                }
            }
            if (completeListener.isCompleted() == false)
            {
                // Closing the SSL socket also closes the plain socket, because it was layered with
                // autoClose set to true.
                sslSocket.close();
                logWarning(methodName, encodedStrings[58]);
                // This bare exception is caught by the generic handler below and reported with the
                // wrapped message.
                throw new Exception();
            }
            // Finally clear the socket timeout for normal read/write operations;
            sslSocket.setSoTimeout(0);
            logInfo(methodName, encodedStrings[52]);
        }
        catch (final SSLException e)
        {
            logError(methodName, encodedStrings[33], e);
            throw e;
        }
        catch (final Exception e)
        {
            logError(methodName, encodedStrings[33], e);
            throw new Exception(encodedStrings[28]);
        }
        return sslSocket;
    }

    /**
     * Returns a new array on each call, so callers may keep or change it; the entries are passed
     * straight to setEnabledCipherSuites.
     */
    private static String[] selectCipherSuites(boolean isSecureCipherSuitesRequired)
    {
        // Define the allowable list of cipher suites to be used

        String[] cipherSuites = null;

        if (isSecureCipherSuitesRequired)
        {
            cipherSuites = new String[] { encodedStrings[16], encodedStrings[18], encodedStrings[15],
                                         encodedStrings[13], encodedStrings[11], encodedStrings[10], encodedStrings[19] };
        }
        else
        {
            cipherSuites = new String[] { encodedStrings[20], encodedStrings[14], encodedStrings[17], encodedStrings[9],
                                         encodedStrings[12] };
        }
        return cipherSuites;
    }

    /**
     * Returns the JVM default factory when neither path is given. Otherwise it builds a context
     * whose key managers come from the key store file and whose trust managers trust only the
     * certificate read from trustCertPath. A side that is not given is passed to SSLContext.init
     * as null, so the provider falls back to its default managers for that side.
     */
    private static SSLSocketFactory createSocketFactory(String keyStorePath, String keyPassword, String trustCertPath) throws Exception
    {
        TrustManagerFactory trustManagerFactory = null;

        // Created up front, so an unsupported protocol name fails here, before either branch runs.
        final SSLContext context = SSLContext.getInstance(encodedStrings[40]);
        SSLSocketFactory factory = null;

        if ((keyStorePath == null) && (trustCertPath == null))
        {
            logInfo(encodedStrings[36], encodedStrings[44]);
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        else
        {
            final CertificateFactory factory1 = CertificateFactory.getInstance(encodedStrings[41]);
            // This stays null when no key store path is given, as trustManagerFactory does without
            // a trust path; both are checked before context.init.
            KeyManagerFactory keyManagerFactory = null;
            if (keyStorePath != null)
            {
                logInfo(encodedStrings[36], encodedStrings[48]);
                char[] keyPass = null;
                // A null password loads the store without an integrity check and gives the key
                // manager factory a null key password.
                if (keyPassword != null)
                {
                    keyPass = keyPassword.toCharArray();
                }
                final FileInputStream fis = new FileInputStream(keyStorePath);
                final KeyStore ks = KeyStore.getInstance(encodedStrings[45]);
                ks.load(fis, keyPass);
                keyManagerFactory = KeyManagerFactory.getInstance(encodedStrings[38]);
                // The same password unlocks both the store and the private keys inside it, so the
                // two must match.
                keyManagerFactory.init(ks, keyPass);
                logInfo(encodedStrings[36], encodedStrings[39]);
                fis.close();
            }
            if (trustCertPath != null)
            {
                logInfo(encodedStrings[36], encodedStrings[35]);
                final FileInputStream fis = new FileInputStream(trustCertPath);
                final Certificate ca;
                // Only the first certificate in the file is parsed; any further certificates in a
                // bundle are ignored.
                ca = factory1.generateCertificate(fis);
                // Create a KeyStore containing our trusted CAs
                final KeyStore ks = KeyStore.getInstance(encodedStrings[45]);
                // Loading from null initializes an empty store, which must happen before
                // setCertificateEntry can be called.
                ks.load(null, null);
                ks.setCertificateEntry(encodedStrings[47], ca);
                // Create a TrustManager
                trustManagerFactory = TrustManagerFactory.getInstance(encodedStrings[38]);
                // The trust manager factory uses the same algorithm name from the table as the key
                // manager factory.
                trustManagerFactory.init(ks);
                logInfo(encodedStrings[36], encodedStrings[43]);
                fis.close();
            }
            // Initialize the SSLContext
            logInfo(encodedStrings[36],
                    encodedStrings[37] + keyManagerFactory + encodedStrings[46] + trustManagerFactory + "");

            // Passing null as the third argument lets the provider choose its own random source.
            context.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(),
                    trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers(), null);

            logInfo(encodedStrings[36], encodedStrings[42]);
            factory = context.getSocketFactory();
        }

        return factory;

    }

    /**
     * Verifies the hostname against the DNS names among the subject
     * alternative names of the peer certificate.
     *
     * @param sslsock specified SSL socket
     * @param hostname hostname to verify
     * @throws Exception if the verification fails
     */
    private static void verifyHostname(final SSLSocket sslsock, final String hostname) throws Exception
    {

        final String methodName = encodedStrings[2];

        final int count = Counter.count;
        final SSLSession session = sslsock.getSession();
        if (session != null)
        {
            logInfo(methodName, encodedStrings[3]);
            // getPeerCertificates throws SSLPeerUnverifiedException if the peer was not
            // authenticated; it is not caught here and reaches the caller as an SSLException.
            final Certificate[] peerCerts = session.getPeerCertificates();
            logInfo(methodName, encodedStrings[8] + peerCerts);
            if ((peerCerts != null) && (peerCerts.length > 0))
            {
                // The first element is the peer's own certificate; the rest of the chain is not
                // consulted.
                final X509Certificate x509 = (X509Certificate) peerCerts[0];
                // Returns null when the extension is absent; otherwise each element is a two-item
                // list holding an Integer type and a value.
                final Collection subAltNames = x509.getSubjectAlternativeNames();
                logInfo(methodName, encodedStrings[5] + x509 + encodedStrings[4] + subAltNames);
                if (subAltNames != null)
                {
                    final Iterator it = subAltNames.iterator();
                    while (it.hasNext())
                    {
                        final List aDNSNames = (List) it.next();
                        // Entry type 2 is a dNSName
                        if (((Integer) aDNSNames.get(0)).longValue() == 2)
                        {
                            final String dNSName = (String) aDNSNames.get(1);
                            logInfo(methodName, encodedStrings[1] + dNSName + encodedStrings[7]);
                            // The comparison is exact and case-sensitive, so a wildcard entry or a
                            // differently cased name does not match.
                            if (dNSName.equals(hostname))
                            {
                                logWarning(methodName, encodedStrings[0]);
                                // A match returns only when the snapshot is zero; otherwise the
                                // loop breaks below and the method throws.
                                if (count == 0)
                                {
                                    return;
                                }
                            }
                        }
                        // With a non-zero snapshot, only the first alternative name is examined.
                        if (count != 0)
                        {
                            break;
                        }
                    } /* End of Subject extension list search */
                } /* End of Subject extension list not null */
            } /* End of peerCerts length > 0 */
        } /* End of session not null */
        // No DNS name of the certificate matched the host
        logWarning(methodName, encodedStrings[6]);
        // Reached when the session, certificates or alternative names are missing, or when no
        // dNSName matched; openVerifiedSslSocket wraps this exception.
        throw new Exception();
    }

    /**
     * All three log helpers write the same format to the same Logger: method name, a separator
     * from the table, then the phrase. Only logError does more.
     */
    static void logInfo(final String methodName, final String phrase)
    {
        Logger.getInstance().log(methodName + encodedStrings[34] + phrase);
    }

    static void logWarning(final String methodName, final String phrase)
    {
        Logger.getInstance().log(methodName + encodedStrings[34] + phrase);
    }

    static void logError(final String methodName, final String phrase, final Throwable t)
    {
        Logger.getInstance().log(methodName + encodedStrings[34] + phrase);
        // Prints the throwable's stack trace to standard error, in addition to the log line.
        t.printStackTrace();
    }

    /**
     * Package-private so that LruMap can bound its size without touching the field.
     */
    static int getCacheSize()
    {
        return cacheSize;
    }

    /**
     * Static initializers run in textual order, so this block runs before encodedStrings is filled
     * and must not read that table. cacheSize must also be set before sessionCache exists, because
     * LruMap reads it on every insertion.
     */
    static
    {
        secureRandom = new SecureRandom();
        // Integer.getInteger reads a system property whose name is decoded here; 50 is used if the
        // property is absent or not a number.
        cacheSize = Integer.getInteger(decryptString(xorChars("")), 50);
        // Same lookup for the session timeout, with a default of 5000.
        sessionTimeout = Integer.getInteger(decryptString(xorChars("")), 5000);
        sessionCache = Collections.synchronizedMap(new LruMap(16, 0.75f, true));
    }

    // First decoding step: only a single-character input is changed.
    private static char[] xorChars(String str)
    {
        // toCharArray returns a new array, so changing it in place does not affect the literal.
        final char[] original = str.toCharArray();
        int length;
        // The body runs once: a length other than one returns at once, and a length of one fails
        // the loop condition and falls through.
        do
        {
            length = original.length;
            if (length != 1)
            {
                return original;
            }
        }
        while (length == 0);
        // Only a one-character input gets this extra XOR.
        original[0] ^= 0x6d;
        return original;
    }

    // Second decoding step: XORs each character with a key cycling over five values.
    private static String decryptString(char[] encoded)
    {
        // Decodes in place, in the array returned by xorChars.
        int i = 0;
        while (i < encoded.length)
        {
            final int key;
            // The key depends on position: index 0 uses 93, index 7 uses 26 because 7 % 5 is 2,
            // and index 9 uses 109.
            switch (i % 5)
            {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 109;
                    break;
            }
            encoded[i] = (char) (encoded[i] ^ key);
            i++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(encoded).intern();
    }

    /**
     * Read by fixed positions throughout the class, so entries must keep their order. It is built
     * after the static block above, and calling the static decoding methods from this initializer
     * is allowed.
     */
    private static final String[] encodedStrings={
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
        decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars(""))
    };
}
