/*
 * Trust manager that accepts a peer only when the first certificate it presents equals one of a
 * fixed set given at construction. No chain building, expiry or issuer check is done. Client and
 * server checks apply the same rule, and without a usable trusted set every check throws
 * CertificateException.
 */
package com.valtarex.protocols.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class StaticTrustManager implements X509TrustManager
{
    private X509Certificate[] trustedCertificates;
    
    /**
     * Exception messages: index 0 is used for a missing or empty peer chain, and index 1 for an
     * untrusted peer or an empty trusted set.
     */
    private static final String[] messages = {
        decode(""),
        decode(""),
    };
    
    // Each character is XOR-ed with a key that repeats every five positions.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                // As in the key manager, the key cycles by position. For example, index 6 gives 6
                // % 5 = 1, which selects key 91.
                case 0: key = 22; break;
                case 1: key = 91; break;
                case 2: key = 121; break;
                case 3: key = 12; break;
                default: key = 98; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    private StaticTrustManager(X509Certificate[] trustedCertificates)
    {
        // A null or empty array, or one holding only a null entry, leaves trustedCertificates
        // null, and then every later check throws.
        if (trustedCertificates == null
            || trustedCertificates.length == 0
            || (trustedCertificates.length == 1
                && trustedCertificates[0] == null))
            return;
        
        this.trustedCertificates = trustedCertificates;
    }
    
    public void checkClientTrusted(X509Certificate[] certs, String authType)
            throws CertificateException
    {
        // Client certificates are held to the server rule.
        checkServerTrusted(certs, authType);
    }

    public void checkServerTrusted(X509Certificate[] certs, String authType)
            throws CertificateException
    {
        /* Without trusted certificates no certificate is trusted. */
        if (trustedCertificates == null)
            throw new CertificateException(messages[1]);
        
        // This test comes after the trusted-set test, so with no trusted set even an empty peer
        // chain gets messages[1].
        if (certs == null || certs.length == 0)
            throw new CertificateException(messages[0]);
        
        // Only certs[0] is compared, and X509Certificate.equals compares encoded forms. A single
        // matching entry is enough to accept the peer.
        for (int i = 0; i < trustedCertificates.length; i++)
        {
            if (certs[0].equals(trustedCertificates[i]))
                return;
        }
        
        throw new CertificateException(messages[1]);
    }

    /**
     * Returns the internal array itself, or null when the constructor rejected its input.
     */
    public X509Certificate[] getAcceptedIssuers()
    {
        // The trust manager doesn't know what issuers are ultimately trusted,
        // just that it trusts the certificates passed into the constructor.
        return trustedCertificates;
    }

    /**
     * The only constructor callable from outside the class; it delegates to the private one.
     */
    StaticTrustManager(X509Certificate[] trustedCertificates, LruCache accessTag)
    {
        this(trustedCertificates);
    }
}
