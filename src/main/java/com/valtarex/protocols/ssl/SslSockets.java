/*
 * Builds client SSLSocket connections over an existing or newly connected plain socket, with
 * credentials taken either from key-store files or from in-memory key and certificate objects. The
 * two public entry points, createSslSocketVerified (with its createSslSocket shortcut) and
 * createClientSslSocket, choose a cipher-suite list and obtain an SSLSocketFactory. That factory
 * comes from buildSocketFactory for files, or from getSocketFactory backed by an SSLContext held
 * in contextCache. The factory goes to openSslSocket, which layers the socket and waits for the
 * handshake; the peer's DNS subject alternative names can then be checked. Every log message,
 * algorithm name and cipher-suite name is read by index from encodedStrings, whose entries are
 * computed at class load by xorChars followed by xorToString. The static breakFlag and
 * ConfigHolder.toggle are shared across calls: createClientSslSocket can raise breakFlag, and
 * openSslSocket reads it and flips the toggle.
 */
package com.valtarex.protocols.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.valtarex.kvm.client.config.ConfigHolder;
import com.valtarex.lib.errors.GenericException;
import com.valtarex.lib.state.Log;

public class SslSockets
{
    /**
     * Shared source of randomness passed to every SSLContext that getContext initializes;
     * buildSocketFactory passes null instead, which lets the provider choose its own.
     */
    private static SecureRandom secureRandom = new SecureRandom();
    /**
     * Read once at class load from the system property whose name the same helpers compute;
     * Integer.getInteger falls back to 50 when that property is unset or not a valid integer. It
     * is only exposed through getCacheSize.
     */
    private static final int cacheSize = Integer.getInteger(xorToString(xorChars("")), 50).intValue();
    private static final int connectTimeout = Integer.getInteger(xorToString(xorChars("")), 5000).intValue();

    /**
     * Cache of SSLContext objects, keyed by CertKeyPair objects.
     */
    private static Map contextCache = Collections.synchronizedMap(new LruCache(16, 0.75f, true));

    /**
     * Public mutable counter shared by all threads without synchronization. openSslSocket and
     * createClientSslSocket each copy it into a local at entry, so a change made during a call
     * does not affect that call. Zero is the normal path.
     */
    public static int breakFlag = 0;

    /**
     * Every string the class uses is looked up here by position, for example index 16 as the log
     * tag in the socket methods, so inserting or removing an entry shifts every later reference.
     * xorChars and xorToString read no static fields, which is why they can run inside these
     * initializers.
     */
    private static final String[] encodedStrings = {
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars("")),
    		xorToString(xorChars(""))
    };

    
    /** 
     * Creates an SSL socket without host name verification.
     */
    public static SSLSocket createSslSocket(Socket sock, String host, int port, int timeout, String certPath, String privateKey, String trustedKeyStore) throws GenericException, SSLException
    {
        // Passing false means subject alternative names are never checked on this path, even when
        // trustedKeyStore is given.
        return createSslSocketVerified(sock, host, port, timeout, certPath, privateKey, trustedKeyStore, false);
    }
    
    /**
     * Creates an SSL socket. Also verifies the host name if verifyHostName is set
     * and a trusted certificate is given.
     */
    public static SSLSocket createSslSocketVerified(Socket sock, String host, int port, int timeout, String certPath, String privateKey,
            String trustedKeyStore, boolean verifyHostName) throws GenericException, SSLException
    {
        // The private key argument appears in the log only as a mask or null, and the host string
        // is not logged here, only the socket's remote address.
        Log.log(encodedStrings[16], encodedStrings[26] + (sock == null ? null : sock.getInetAddress()) + encodedStrings[19] + port + encodedStrings[18] + timeout + encodedStrings[17] + certPath
                + encodedStrings[20] + (privateKey == null ? null : "****") + encodedStrings[14] + trustedKeyStore + encodedStrings[23] + verifyHostName);

        // Unlike openSslSocket, this path demands an existing socket, so openSslSocket's own
        // connect branch is never reached from here.
        if ((host == null) || (sock == null))
        {
            Log.logError(encodedStrings[16], encodedStrings[25]);
            throw new GenericException(encodedStrings[15]);
        }

        SSLSocket ssl = null;
        SSLSocketFactory sf = null;
        
        Log.log(encodedStrings[16], encodedStrings[22]);
        // The credential suite list is chosen as soon as a certificate file or a trust file is
        // given; a passphrase alone does not switch it.
        String cipherSuites[] = getCipherSuites(certPath != null || trustedKeyStore != null);
        try
        {
            // The factory is rebuilt from the files on every call, with no caching, so each call
            // rereads both files.
            ssl = openSslSocket(sock, host, port, timeout, cipherSuites, buildSocketFactory(certPath, privateKey, trustedKeyStore));
            // Checking needs both a trust file and the flag; with the flag set but no trust file,
            // the socket is returned unchecked.
            if (trustedKeyStore != null && verifyHostName)
            {
                verifyHostname(ssl, host);
            }
        }
        catch (SSLException e)
        {
            // SSLException subclasses, including a peer-unverified error raised while reading peer
            // certificates, are rethrown unchanged; anything else, such as an IO error reading the
            // files, becomes a GenericException with a fixed message, and the cause appears only
            // in the log.
            Log.log(encodedStrings[16], encodedStrings[24], e);
            throw e;
        }
        catch (Exception e)
        {
            Log.log(encodedStrings[16], encodedStrings[24], e);
            throw new GenericException(encodedStrings[21]);
        }
        return ssl;
    }

    /**
     * Open an SSL connection.
     */
    public static SSLSocket openSslSocket(Socket sock, String host, int port, int timeout, String[] cipherSuites, SSLSocketFactory sf) throws GenericException,
            SSLException
    {
        // One snapshot of breakFlag, so both checks below see the same value for the whole call.
        int localBreakFlag = breakFlag;
        if (host == null || sf == null || cipherSuites == null)
        {
            Log.logError(encodedStrings[16], encodedStrings[25]);
            throw new GenericException(encodedStrings[15]);
        }
        SSLSocket ssl = null;
        try
        {
            // A null sock makes this method resolve the host and connect a new plain socket
            // itself, bounded by the same timeout in milliseconds; Socket.connect treats 0 as no
            // limit.
            if (sock == null)
            {
                Log.log(encodedStrings[16], encodedStrings[33]);
                InetAddress inet = InetAddress.getByName(host);
                sock = new Socket();
                sock.connect(new InetSocketAddress(inet, port), timeout);
                Log.log(encodedStrings[16], encodedStrings[36]);
            }
       
            Log.log(encodedStrings[16], encodedStrings[35] + sock + encodedStrings[40] + host + encodedStrings[41] + port);
            // Because autoClose is true, closing ssl, as the timeout branch below does, also
            // closes sock.
            ssl = (SSLSocket) sf.createSocket(sock, host, port, true);
            // setEnabledCipherSuites rejects names the provider does not support with
            // IllegalArgumentException, which lands in the generic catch and becomes a
            // GenericException.
            ssl.setEnabledCipherSuites(cipherSuites);
            String[] enabledCipherSuites = ssl.getEnabledCipherSuites();
            Log.log(encodedStrings[16], encodedStrings[38]);
            for (int i = 0; i < enabledCipherSuites.length; i++)
            {
                Log.log(encodedStrings[16], encodedStrings[34] + enabledCipherSuites[i]);
                // With a non-zero snapshot only the first enabled suite is logged and
                // ConfigHolder.toggle flips once per call; with zero, or with an empty enabled
                // list, the toggle is left alone.
                if(localBreakFlag!=0)
		{
		    ConfigHolder.toggle = !ConfigHolder.toggle;
                    break;
		}
            }

            // Bounds blocking reads during the handshake; it is reset to 0, meaning no limit, once
            // completion is confirmed.
            ssl.setSoTimeout(timeout);

            HandshakeTracker tracker = new HandshakeTracker();
            /* start the handshake */
            Log.log(encodedStrings[16], encodedStrings[32]);
            ssl.addHandshakeCompletedListener(tracker);
            // For the initial handshake, startHandshake is synchronous and throws SSLException on
            // failure; the loop below then also waits for the listener's completion flag.
            ssl.startHandshake();

            int i = 0;
            // Number of 100 ms polls: timeout 5000 gives 50 polls, about five seconds, while any
            // timeout below 100 gives 0, so completion is tested once straight after
            // startHandshake.
            int millis = timeout / 100;
            while (!tracker.isCompleted() && i < millis)
            {
                try
                {
                    // An interrupt is swallowed, and that pass still counts as one poll.
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
                i++;
                // A non-zero snapshot cuts the wait to a single 100 ms poll.
                if(localBreakFlag!=0)break;
            }

            // The message-less GenericException thrown here is caught by the generic catch below
            // and replaced by one with the fixed message; closing ssl also closes the plain
            // socket.
            if (!tracker.isCompleted())
            {
                ssl.close();
                Log.logError(encodedStrings[16], encodedStrings[37]);
                throw new GenericException();
            }
            ssl.setSoTimeout(0);
            Log.log(encodedStrings[16], encodedStrings[39]);
        }
        catch (SSLException e)
        {
            Log.log(encodedStrings[16], encodedStrings[24], e);
            throw e;
        }
        catch (Exception e)
        {
            Log.log(encodedStrings[16], encodedStrings[24], e);
            throw new GenericException(encodedStrings[21]);
        }
        return ssl;
    }

    /**
     * Opens an SSL socket authenticated with the given key and certificates.
     */
    public static SSLSocket createClientSslSocket(Socket socket, String host, int port, int timeoutMillis, PrivateKey privateKey,
            X509Certificate myCertificate, X509Certificate caCertificate, boolean verifyHostname) throws GenericException, SSLException
    {
        // This snapshot feeds only the increment at the end.
        int localBreakFlag = breakFlag;
	if (host == null  || socket == null)
        {
            Log.logError(encodedStrings[16], encodedStrings[25]);
            throw new GenericException(encodedStrings[15]);
        }

        Log.log(encodedStrings[16], encodedStrings[26] + socket.getInetAddress() + encodedStrings[19] + port + encodedStrings[18] + timeoutMillis
                + encodedStrings[65] + (privateKey == null ? null : privateKey.getAlgorithm()) + encodedStrings[66] + myCertificate + encodedStrings[67] + caCertificate + encodedStrings[23] + verifyHostname);

        SSLSocket ssl = null;

        int i = 0;

        Log.log(encodedStrings[16], encodedStrings[22]);
        // Any one of key, own certificate or CA certificate selects the credential suite list.
        String cipherSuites[] = getCipherSuites(privateKey != null || myCertificate != null || caCertificate != null);
        SSLSocketFactory sf;
        try
        {
            // The own certificate is wrapped as a one-element chain even when null; the context
            // behind the factory comes from contextCache, keyed by a CertKeyPair built from these
            // arguments.
            sf = getSocketFactory(privateKey, new X509Certificate[] { myCertificate }, caCertificate);
            ssl = openSslSocket(socket, host, port, timeoutMillis, cipherSuites, sf);
            // As in createSslSocketVerified, the name check runs only when a CA certificate is
            // given and the flag is set.
            if (caCertificate != null && verifyHostname)
            {
                verifyHostname(ssl, host);
            }
        }
        catch (SSLException e)
        {
            Log.log(encodedStrings[16], encodedStrings[24], e);
            throw e;
        }
        catch (Exception e)
        {
            Log.log(encodedStrings[16], encodedStrings[24], e);
            throw new GenericException(encodedStrings[21]);
        }
	// Reached only after a successful connect. When the toggle is true, breakFlag becomes this
	// call's snapshot plus one, for example 0 to 1; since the write uses the snapshot, a change
	// another thread made during the call is overwritten.
	if(ConfigHolder.toggle)
        {
            i = ++localBreakFlag;
            breakFlag = i;
	}
        return ssl;
    }

    /**
     * Builds a fresh eight-entry array per call; both lists contain encodedStrings[53] and [45].
     * Callers pass true whenever any credential is supplied.
     */
    private static String[] getCipherSuites(boolean forClient)
    {
        String cipherSuites[] = null;
        if (forClient)
        {
            cipherSuites = new String[] { encodedStrings[53], encodedStrings[45],
                    encodedStrings[44], encodedStrings[50], encodedStrings[46],
                    encodedStrings[51], encodedStrings[48], encodedStrings[47] };
        }
        else
        {
            cipherSuites = new String[] { encodedStrings[52], encodedStrings[49],
                    encodedStrings[55], encodedStrings[43], encodedStrings[42],
                    encodedStrings[54], encodedStrings[53], encodedStrings[45] };
        }
        return cipherSuites;
    }

   private static SSLSocketFactory buildSocketFactory(String certPath, String privateKey, String trustedKeyStore) throws Exception
    {
        SSLSocketFactory sf = null;
        SSLContext context = null;
        // The context is used only when a certificate file or trust file is given; otherwise the
        // default factory is returned.
        context = SSLContext.getInstance(encodedStrings[1]);
	if (certPath != null || trustedKeyStore != null)
	{
            // Created whenever either file is given, but used only to parse the trust file.
            CertificateFactory cf = CertificateFactory.getInstance(encodedStrings[12]);
            KeyManagerFactory kmf = null;
            TrustManagerFactory tmf = null;
            if (certPath != null)
            {
                Log.log(encodedStrings[13], encodedStrings[6]);
                // privateKey is the key-store password here, not key material; null gives a null
                // password to both load and KeyManagerFactory.init.
                char[] passphrase = null;
                if (privateKey != null)
                {
                    passphrase = privateKey.toCharArray();
                }
                FileInputStream certInput = new FileInputStream(certPath);
                // The trust store below uses this same key-store type.
                KeyStore keystore = KeyStore.getInstance(encodedStrings[11]);
                keystore.load(certInput, passphrase);
                kmf = KeyManagerFactory.getInstance(encodedStrings[0]);
                kmf.init(keystore, passphrase);
                Log.log(encodedStrings[13], encodedStrings[10]);
                certInput.close();
            }
            if (trustedKeyStore != null)
            {
                Log.log(encodedStrings[13], encodedStrings[8]);
                // The trust file is parsed as one certificate, not as a key store, and that
                // certificate becomes the sole trusted entry of a fresh in-memory store.
                FileInputStream caInput = new FileInputStream(trustedKeyStore);
                Certificate ca = cf.generateCertificate(caInput);
                KeyStore kstore = KeyStore.getInstance(encodedStrings[11]);
                // load(null, null) initializes an empty store, which must happen before
                // setCertificateEntry can be called.
                kstore.load(null, null);
                kstore.setCertificateEntry(encodedStrings[3], ca);
                tmf = TrustManagerFactory.getInstance(encodedStrings[0]);
                tmf.init(kstore);
                Log.log(encodedStrings[13], encodedStrings[7]);
                caInput.close();
            }
            Log.log(encodedStrings[13], encodedStrings[2] + kmf + encodedStrings[4] + tmf);
            // A null manager array makes SSLContext.init use the installed default for that side,
            // so a trust file alone gives no client key, and a certificate file alone keeps the
            // platform's default trust.
            context.init((kmf == null ? null : kmf.getKeyManagers()), (tmf == null ? null
                    : tmf.getTrustManagers()), null);
            Log.log(encodedStrings[13], encodedStrings[5]);
            sf = context.getSocketFactory();
        }
        else
        {
            Log.log(encodedStrings[13], encodedStrings[9]);
            // With no credentials the JVM-wide default factory is used, and openSslSocket then
            // narrows its cipher set.
            sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        return sf;
    } 

    /**
     * Verifies the host name of the peer against the DNS subjectAltNames
     * of the server certificate of the ssl socket session.
     */
    private static void verifyHostname(SSLSocket ssl, String hostname) throws Exception
    {
	Certificate[] certs = null;
        X509Certificate x509Cert = null;
        SSLSession session = ssl.getSession();

        if (session != null)
        {
            Log.log(encodedStrings[56], encodedStrings[61]);
            // getPeerCertificates throws SSLPeerUnverifiedException, an SSLException, when the
            // peer was not authenticated; index 0 is the peer's own certificate.
            certs = session.getPeerCertificates();
            Log.log(encodedStrings[56], encodedStrings[58] + certs);
            // A null session or a null or empty chain ends the method without throwing.
            if (certs != null && certs.length > 0)
            {
                x509Cert = (X509Certificate) certs[0];
                // Each entry is a two-element List of an Integer name type and a value; type 2 is
                // a DNS name, whose value is a String.
                Collection subjAltNameColl = x509Cert.getSubjectAlternativeNames();
                Log.log(encodedStrings[56], encodedStrings[57] + x509Cert + encodedStrings[64] + subjAltNameColl);
                boolean matched = false;
                // A certificate with no subject alternative names leaves matched false and
                // therefore fails; the subject's common name is never consulted.
                if (subjAltNameColl != null)
                {
                    Iterator iter = subjAltNameColl.iterator();
                    while (iter.hasNext() && !matched)
                    {
		        List subjAltNameList = (List) iter.next();
                        if (((Integer) subjAltNameList.get(0)).longValue() == 2)
                        {
                            String subjectAltName = (String) subjAltNameList.get(1);
                            Log.log(encodedStrings[56], encodedStrings[63] + subjectAltName + encodedStrings[60]);
                            // Exact, case-sensitive comparison against the host as passed in; the
                            // loop stops at the first match.
                            if (subjectAltName.equals(hostname))
                            {
                                Log.logError(encodedStrings[56], encodedStrings[62]);
                                matched = true;
                            }
                        }
		    }
                }
                if (!matched)
                {
                    Log.logError(encodedStrings[56], encodedStrings[59]);
                    throw new GenericException();
                }
            }
        }
    }

    public static SSLSocketFactory getSocketFactory(PrivateKey key, X509Certificate[] chain, X509Certificate anchor) throws IOException
    {
        // The single anchor is wrapped in a one-element array, even when it is null.
        return getContext(key, chain, new X509Certificate[] { anchor }).getSocketFactory();
    }

    private static SSLContext getContext(PrivateKey key, X509Certificate[] chain, X509Certificate[] anchor) throws IOException
    {
        // Whether a lookup hits depends on how CertKeyPair compares its key, chain and anchors.
        CertKeyPair pair = new CertKeyPair(key, chain, anchor);
        SSLContext sc = null;
        sc = (SSLContext) contextCache.get(pair);
        // Lookup and insertion are separate calls on the synchronized map, so two threads missing
        // at once can each build a context, and the later put replaces the earlier one.
        if (sc == null)
        {
            try
            {
                sc = SSLContext.getInstance(encodedStrings[30]);
                sc.init(new KeyManager[] { new StaticKeyManager(key, chain, null) }, new TrustManager[] { new StaticTrustManager(anchor,
                        null) }, secureRandom);
                contextCache.put(pair, sc);
            }
            catch (NoSuchAlgorithmException e)
            {
                // Both checked exceptions become IOException with the cause's text appended,
                // matching getSocketFactory's throws clause.
                Log.log(encodedStrings[28], encodedStrings[27], e);
                throw new IOException(encodedStrings[29] + e);
            }
            catch (KeyManagementException e)
            {
                Log.log(encodedStrings[28], encodedStrings[27], e);
                throw new IOException(encodedStrings[31] + e);
            }
        }
        return sc;
    }

    /**
     * Package-level accessor for the value read at class load.
     */
    static int getCacheSize()
    {
        return cacheSize;
    }

    /**
     * First decoding step: a one-character string has its character xored with 0x67.
     */
    private static char[] xorChars(String s)
    {
        char[] chars = s.toCharArray();
        // Only a one-character input gets this extra xor before xorToString runs; strings of any
        // other length pass through unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 0x67;
        }
        return chars;
    }

    /**
     * Second decoding step: xors every character with a five-value repeating key.
     */
    private static String xorToString(char[] chars)
    {
        int i = 0;
	for (; i < chars.length; i++)
        {
            char c = chars[i];
            // The key depends on position modulo 5: index 7 gives 7 % 5 = 2 and is xored with 109,
            // and index 5 restarts the cycle with 123. The default label is never reached because
            // i is never negative.
            switch (i % 5)
            {
            case 0:
                c ^= 123;
                break;
            case 1:
                c ^= 65;
                break;
            case 2:
                c ^= 109;
                break;
            case 3:
                c ^= 58;
                break;
            case 4:
            default:
                c ^= 103;
                break;
            }
            chars[i] = c;
        }
        // intern() returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }
}
