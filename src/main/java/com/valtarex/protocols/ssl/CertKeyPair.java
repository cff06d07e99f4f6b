/*
 * Holds a private key with its certificate chain and CA certificates so the group can serve as a
 * map key. The hash is computed once, at construction. Equality compares the key and both arrays
 * element by element.
 */
package com.valtarex.protocols.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

class CertKeyPair
{
    /**
     * Seed that each non-null member's hash is XOR-ed into, so a pair with no key and only null or
     * empty arrays hashes to this value.
     */
    private int hash = 0x55555555;
    private PrivateKey privateKey;
    private X509Certificate[] certificates;
    private X509Certificate[] caCertificates;

    /**
     * The arrays are kept by reference and the hash is never recomputed, so their elements must
     * not change afterwards. Because XOR ignores order, reordered certificates give the same hash,
     * and a certificate present twice cancels itself out.
     */
    public CertKeyPair(PrivateKey key, X509Certificate[] certificates,
            X509Certificate[] caCertificates)
    {
        this.privateKey = key;
        this.certificates = certificates;
        this.caCertificates = caCertificates;

        if (key != null)
        {
            hash ^= key.hashCode();
        }

        if (certificates != null)
        {
            for (int i = 0; i < certificates.length; i++)
            {
                if (certificates[i] != null)
                {
                    hash ^= certificates[i].hashCode();
                }
            }
        }

        if (caCertificates != null)
        {
            for (int i = 0; i < caCertificates.length; i++)
            {
                if (caCertificates[i] != null)
                {
                    hash ^= caCertificates[i].hashCode();
                }
            }
        }
    }

    public int hashCode()
    {
        return hash;
    }

    public boolean equals(Object o)
    {
        CertKeyPair that = (CertKeyPair) o;

        // This cheap hash test rejects most unequal pairs before the element comparisons run.
        if (that.hash != this.hash)
            return false;

        // A null key matches only another null key.
        if (this.privateKey == null)
        {
            if (that.privateKey != null)
            {
                return false;
            }
        } else if (that.privateKey == null
                || !this.privateKey.equals(that.privateKey))
        {
            return false;
        }

        // Arrays.equals compares position by position and treats two null arrays as equal.
        if (!Arrays.equals(certificates, that.certificates))
        {
            return false;
        }

        if (!Arrays.equals(caCertificates, that.caCertificates))
        {
            return false;
        }

        return true;
    }
}
