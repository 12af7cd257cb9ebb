package com.velronia.sradef.csrf;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * A simple (and naive) implementation of a {@link Set} with a maximum size that 
 * uses {@link java.util.LinkedHashMap} to provide a LRU eviction policy where
 * the {@link #contains(Object)} implementation does NOT change the ordering of 
 * the entries.
 * 
 * <p>
 * <code>synchronized</code> is used to provide thread safety.
 * 
 * @param <T> The type of the entries in the set
 */
public class BoundedSet<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<T,T> cache;

    public BoundedSet(final int limit) {
        cache =new LinkedHashMap<T,T>() {

            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<T,T> eldest) {
                return (size() > limit);
            }
        };
    }
    
    /**
     * Add a new entry to the set if it is not already present which will bump
     * the oldest entry from the set if necessary.
     * @param entry
     */
    public void add(T entry) {
        synchronized (cache) {
            cache.put(entry, null);
        }
        
    }
    
    /**
     * Indicates if the set contains the requested entry. This will not change 
     * the oder of the entries in the set.
     * 
     * @param entry The entry to test for
     * @return <code>true</code> if the cache contains the entry, 
     *         <code>false</code> if it does not 
     */
    public boolean contains(T entry) {
        synchronized (cache) {
            return cache.containsKey(entry);
        }
    }
}
