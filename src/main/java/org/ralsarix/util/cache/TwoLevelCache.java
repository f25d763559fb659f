package org.ralsarix.util.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.ralsarix.util.ElementConstraint;

/**
 * A cache that is split by a partitioning key: for each key there is a separate {@link Cache}
 * ({@link #getCache(Object)}) holding soft or weak references to its entries.
 * It provides the possibility to clear the whole cache.  
 *
 * @param <C> The partitioning key
 * @param <S> The instance id
 * @param <T> The object type stored in the cache
 */
public class TwoLevelCache<C,S,T> {
    /**
     * A Hashtable combined with synchronized methods; subcaches are created on demand by getCache.
     */
    private Hashtable<C,Cache<S,T>> subcaches;

    /**
     * Creates a new two level cache.
     */
    public TwoLevelCache() {
    	subcaches = new Hashtable<C,Cache<S,T>>();
    }
    
    /**
     * Retrieves the cache instance for a given partitioning key.
     * @param clazz the partitioning key
     * @return the cache, never <code>null</code>
     */
    public synchronized Cache<S,T> getCache(C clazz) {
        // Creates and keeps an empty subcache for an unknown key. A getInstance on a new partition
        // therefore adds that partition to getAllKeys.
        Cache<S,T> result = subcaches.get(clazz);
        if (result == null) {
            result = new Cache<S,T>();
            subcaches.put(clazz, result);
        }
        return result;
    }

    /**
     * Removes a single Cache entry.
     * @param clazz the partitioning key
     * @param key the key for which the cache entry should be removed
     */
	public synchronized void removeInstance( C clazz,  S key ) {
        Cache<S,T> cache = subcaches.get(clazz);
        if ( cache != null ) {
        	cache.removeInstance( key );
        }
	}

	/**
     * Retrieves an entry for the given key
     * @param clazz the partitioning key
     * @param key the key for which the cache entry should be retrieved
     * @return the entry previously set in the cache (if any) or <code>null</code> if
     * 			there is no such entry in the cache (or the JVM has decided to garbage collect this entry).
     */
    public synchronized T getInstance(C clazz, S key) {
        return getCache(clazz).getInstance(key);
    }

    /**
     * Defaults to strong=true, which stores a SoftReference.
     */
    public synchronized void setInstance(C clazz, S key, T value) {
        setInstance( clazz, key, value, true );
    }
    
    public synchronized void setInstance(C clazz, S key, T value, boolean strong) {
        getCache(clazz).setInstance(key, value, strong);
    }

	/**
	 * Returns the Hashtable's live key view, not a copy.
	 */
	public synchronized Collection<C> getAllKeys() {
		return subcaches.keySet();
	}

	public synchronized Map<C,Collection<? extends T>> getAllInstances() {
		return getAllInstances((ElementConstraint<T>)null);
	}
	
	/**
	 * Partitions without live entries are left out of the result.
	 */
	public synchronized Map<C,Collection<? extends T>> getAllInstances(ElementConstraint<T> constraint) {
		Map<C,Collection<? extends T>> result = new HashMap<C,Collection<? extends T>>();
		for ( C key : subcaches.keySet() ) {
			Collection<? extends T> instances = getAllInstances(key, constraint);
			if ( !instances.isEmpty() )
				result.put( key, instances );
		}
		return result;
	}

	public synchronized Collection<? extends T> getAllInstances(C clazz) {
		return getAllInstances( clazz, null );
	}
	
	/**
	 * Unlike getInstance, this never creates a subcache. An unknown key yields an immutable empty
	 * set.
	 */
	public synchronized Collection<? extends T> getAllInstances(C clazz, ElementConstraint<T> constraint) {
		Cache<S,T> c = subcaches.get( clazz );
		Collection<T> result = Collections.emptySet();
		return c != null ? c.getAllInstances( constraint ) : result;
	}
    
    /**
     * Drops every subcache at once. Cache objects obtained earlier through getCache remain usable
     * but are no longer reachable from here.
     */
    public synchronized void clear() {
    	subcaches.clear();
    }

}
