package com.valtarex.kvm.comm.ssl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Subclass of LinkedHashMap for use as an LRU cache of a specified capacity
 */
class LruMap extends LinkedHashMap
{
    LruMap(final int initialCapacity, final float loadFactor, final boolean accessOrder)
    {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry eldest)
    {
        return size() > SslSockets.getCacheSize();
    }

}
