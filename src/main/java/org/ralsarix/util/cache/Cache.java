/*
 * Maps ids to instances held through soft or weak references, so the garbage collector may drop
 * them. Two maps are kept in step: instances goes from id to reference, and ids goes from
 * reference back to id. Cleared references arrive on referenceQueue. cleanup drains that queue and
 * removes their entries, and reads and writes run cleanup first, so stale ids disappear lazily.
 */
package org.ralsarix.util.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Set;

import org.ralsarix.util.ElementConstraint;

public class Cache<S,T> {
    private IdentityHashMap<Reference<T>,S> ids;
    private Hashtable<S,Reference<T>> instances;
    private ReferenceQueue<T> referenceQueue;

    public Cache() {
        ids = new IdentityHashMap<Reference<T>,S>();
        instances = new Hashtable<S,Reference<T>>();
        referenceQueue = new ReferenceQueue<T>();
    }

    public Cache(int size) {
        ids = new IdentityHashMap<Reference<T>,S>(size);
        instances = new Hashtable<S,Reference<T>>(size);
        referenceQueue = new ReferenceQueue<T>();
    }

    public synchronized T getInstance(S id) {
    	if ( instances == null ) return null;
        cleanup();
        Reference<T> r = instances.get(id);
        return (r != null) ? r.get() : null;
    }
    
    public synchronized void setInstance(S id, T instance) {
        setInstance( id, instance, true );
    }

    public synchronized void removeInstance(S id) {
    	if ( instances == null ) return;
        Reference<T> reference = instances.get( id );
        if ( reference != null ) {
        	ids.remove( reference );
        	instances.remove( id );
        }
    }
    
    /**
     * A true strong flag wraps the instance in a SoftReference, which survives until memory runs
     * low; false uses a WeakReference, which is cleared once no strong reference remains. The old
     * reference's reverse entry is dropped so that, when it is later enqueued, cleanup finds no id
     * and leaves the new entry alone.
     */
    public synchronized void setInstance(S id, T instance, boolean strong) {
        cleanup();
        Reference<T> oldRef = instances.get(id);
        if (oldRef != null) {
            ids.remove(oldRef);
        }
        Reference<T> ref;
        if (strong) {
            ref = new  SoftReference<T>(instance, referenceQueue);
        } else {
            ref = new WeakReference<T>(instance, referenceQueue);
        }
        instances.put(id, ref );
        ids.put(ref, id);
    }
    
    public synchronized void cleanup() {
        while (true) {
            Reference<? extends T> ref = referenceQueue.poll();
            if (ref == null) {
                break;
            }
            // A null id means the entry was already replaced or removed, so only the reverse entry
            // is dropped.
            S id = ids.get(ref);
            if (id != null) {
                instances.remove(id);
            }
            ids.remove(ref);
        }
    }

    /**
     * The count can still include references that were cleared but not yet drained by cleanup.
     */
    public int size() {
        return instances.size();
    }

    public Collection<T> getAllInstances() {
    	return getAllInstances( null );
    }
    
	/**
	 * References are copied under the lock and read outside it, so entries collected in between
	 * come back as null and are filtered out. The result is a HashSet, so equal instances stored
	 * under different ids appear once.
	 */
	public Collection<T> getAllInstances( final ElementConstraint<T> additionalConstraint ) {
		ElementConstraint<T> constraint = additionalConstraint != null ? new ElementConstraint<T>() {

	            @Override
	            public boolean checkConstraint(T checkelem) {
	            	return checkelem != null && additionalConstraint.checkConstraint( checkelem );
	            }	       
            } : new ElementConstraint<T>() {

	            @Override
	            public boolean checkConstraint(T checkelem) {
	            	return checkelem != null;
	            }
	       
	       };
        Collection<Reference<T>> refs;
        synchronized (this) {
            cleanup();
            refs = new ArrayList<Reference<T>>( instances.values() );
        }
        Set<T> result = new HashSet<T>();
        for ( Reference<T> ref : refs ) {
        	if ( ref != null ) {
	        	T instance = ref.get();
	        	if ( constraint.checkConstraint( instance ) )
	        		result.add( instance );
        	}
        }
        return result;
	}
}
