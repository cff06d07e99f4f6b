/*
 * Key manager that offers one fixed private key and certificate chain, whatever is asked. Every
 * alias query returns the same single alias, and the getters ignore their alias argument, so the
 * key type and issuer lists never affect the choice.
 */
package com.valtarex.protocols.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class StaticKeyManager implements X509KeyManager
{
    private X509Certificate[] certificateChain;
    private PrivateKey privateKey;
    
    /**
     * Computed once, at class load, and returned as the sole alias by every choose and get method.
     */
    private static final String alias = decode("");
    
    // Each character is XOR-ed with a key that repeats every five positions.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key depends only on the position, not on earlier characters. For example, index
            // 7 gives 7 % 5 = 2, which selects key 4.
            switch (i % 5)
            {
                case 0: key = 103; break;
                case 1: key = 100; break;
                case 2: key = 4; break;
                case 3: key = 123; break;
                default: key = 27; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    private StaticKeyManager(PrivateKey key,
            X509Certificate[] certificateChain)
    {
        this.certificateChain = certificateChain;
        this.privateKey = key;
    }

    /**
     * Returns an empty array instead of null when no chain was given, so callers can read its
     * length without a null check.
     */
    public X509Certificate[] getCertificateChain(String s)
    {        
        return certificateChain == null
            ? new X509Certificate[0]
            : certificateChain;
    }

    /**
     * Returns null if the instance was built without a key.
     */
    public PrivateKey getPrivateKey(String s)
    {        
        return privateKey;
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
            Socket socket)
    {        
        return alias;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {        
        return alias;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {        
        return new String[] { alias };
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {        
        return new String[] { alias };
    }

    /**
     * The only constructor callable from outside the class; it delegates to the private one.
     */
    StaticKeyManager(PrivateKey key, X509Certificate[] certificateChain,
            LruCache accessTag)
    {
        this(key, certificateChain);
    }
}
