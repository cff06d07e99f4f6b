/*
 * LinkedHashMap that drops its eldest entry once it grows past a limit taken from SslSockets.
 */
package com.valtarex.protocols.ssl;

import java.util.LinkedHashMap;
import java.util.Map;

class LruCache extends LinkedHashMap
{

    LruCache(int initialCapacity, float loadFactor, boolean accessOrder)
    {
        super(initialCapacity, loadFactor, accessOrder);
    }

    /**
     * Runs after each insertion and re-reads the limit every time. With accessOrder true, the
     * eldest entry is the least recently accessed one.
     */
    protected boolean removeEldestEntry(Map.Entry eldest)
    {
        return size() > SslSockets.getCacheSize();
    }

}
