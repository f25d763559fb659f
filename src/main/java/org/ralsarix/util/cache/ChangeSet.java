/*
 * Records property changes on objects so they can be undone and redone. startChange reads the
 * named property through its getter before a change, and finishChange reads it again and adds the
 * difference to the list in currentChangeTransaction. undo and redo write values back through
 * setters or call delete, undelete or uncreate. The pending set is per thread, so startChange and
 * finishChange must be paired on one thread while a transaction list is bound. While values are
 * being applied, applyInProgress turns both calls into no-ops, so setters that report changes do
 * not record the undo itself.
 */
package org.ralsarix.util.cache;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ralsarix.util.ContextLocal;

public class ChangeSet {
    private static ThreadLocal<ChangeSet> currentChangeSet = new ThreadLocal<ChangeSet>();
    private static ThreadLocal<Boolean> applyInProgress = new ThreadLocal<Boolean>();
    public static ContextLocal<List<ChangeSet>> currentChangeTransaction = new ContextLocal<List<ChangeSet>>();

    private boolean delete;
    private Object object;
    /**
     * A null oldValues means no property was read, which marks a creation, or a deletion when
     * delete is set. After saveNewValues, both maps keep only the keys whose value changed.
     */
    private Map<String,Object> oldValues;                  
    private Map<String,Object> newValues;
    
    private ChangeSet(Object object, String dependingProperties) {
        this.delete = false;
        this.object = object;
        if ( dependingProperties == null )
        	this.oldValues = null;
        else        
        	this.oldValues = readValues(object, Collections.singleton( dependingProperties ) );
    }

    /**
     * True only when values were read and none changed; creation and deletion sets never count as
     * empty.
     */
    public boolean isEmpty() {
    	return oldValues != null && newValues != null && oldValues.isEmpty();
    }
    
    public boolean isDelete() {
        return delete;
    }

    public boolean isCreate() {
        return oldValues == null && !isDelete();
    }

    public Object getObject() {
        return object;
    }

    public Map<String,Object> getOldValues() {
        return oldValues == null ? null : new HashMap<String,Object>(oldValues);
    }

    public Map<String,Object> getNewValues() {
        return newValues == null ? null : new HashMap<String,Object>(newValues);
    }

    private void setDelete(boolean del) {
        this.delete = del;
    }

    /**
     * Values are compared by reference, not equals, so an equal but distinct object counts as a
     * change. A creation gets an empty newValues map.
     */
    private void saveNewValues() {
    	if ( oldValues != null ) {
	        Set<String> keys = oldValues.keySet();
	        this.newValues = readValues(object, keys);
	        for ( String k : keys ) {
	        	if ( oldValues.get( k) == newValues.get( k ) ) {
	        		oldValues.remove( k );
	        		newValues.remove( k );
	        	}
	        }
    	} else
    		newValues =  new HashMap<String,Object>();
    }

    /**
     * For each property p, tries a public no-argument getP and then isP; for example name tries
     * getName, then isName. A property with neither method, or whose getter throws, is left out
     * after its stack trace is printed.
     */
    private static Map<String,Object> readValues(Object o, Set<String> props) {
        Map<String,Object> result = new HashMap<String,Object>();
        Class<?> clazz = o.getClass();
        for (String p : props) {
            String getter = "get" + p.substring(0,1).toUpperCase() + p.substring(1);
            try {
                Method m;
                try {
                    m= clazz.getMethod(getter);
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                    continue;
                } catch (NoSuchMethodException ex) {
                    getter = "is" + p.substring(0,1).toUpperCase() + p.substring(1);
                    m = clazz.getMethod(getter);
                }
                Object value = m.invoke(o);
                result.put(p, value);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
    
    @Override
	public String toString() {
    	// The text reads created, deleted, or changed followed by one tab-indented key: old->new
    	// line per changed key.
    	if ( oldValues == null && !delete )
    		return object.toString() + " created";
    	if ( newValues == null )
    		return object.toString() + " deleted";
    	StringBuilder sb = new StringBuilder();
    	sb.append( object.toString() + " changed\n" );
    	for ( String key : newValues.keySet() ) {
    		sb.append( "\t" + key + ": " + oldValues.get( key ) + "->" + newValues.get( key ) + "\n" );
    	}
    	return sb.toString();
	}

    /**
     * Ignored while undo or redo is applying values. A null dependingProperty records a creation.
     * Calling this again before finishChange replaces the pending set.
     */
    public static void startChange(Object o, String dependingProperty) {
    	if ( applyInProgress.get() == null )
    		currentChangeSet.set( new ChangeSet(o, dependingProperty) );
    }
    
    /**
     * A deletion reads no values, so undo restores the object only through undelete.
     */
    public static void delete(Object o) {
        startChange( o, null );
        finishChange( true );
    }
    
    public static void finishChange() {
        finishChange( false );
    }
    
    /**
     * Needs a pending set from startChange on this thread. Deletions are always appended; other
     * non-empty sets are merged into the last list entry when it is for the same object, compared
     * by identity. Throws IllegalStateException when no transaction list is bound.
     */
    public static void finishChange(boolean del) {
    	if ( applyInProgress.get() != null )
    		return;
        ChangeSet cs = currentChangeSet.get();
        if (!del) {
            cs.saveNewValues();
        }
        if (del) {
            cs.setDelete(true);
            List<ChangeSet> l = currentChangeTransaction.get();
            if (l == null) {
                throw new IllegalStateException("cannot finish a changeset when no current transaction exists. Try joining one" );
            } else
            	l.add( cs );
        } else if ( !cs.isEmpty() ) { // do not add empty change sets, i.e., change sets where no read property has changed
            List<ChangeSet> l = currentChangeTransaction.get();
            if (l == null) {
                throw new IllegalStateException("cannot finish a changeset when no current transaction exists. Try joining one" );
            } else if ( l.isEmpty() ) {
                l.add(cs);                
            } else {
                int size = l.size();
                ChangeSet cs0 = l.get( size - 1 );
                // When both sets read values, newer values overwrite older ones while each key
                // keeps its earliest old value, so undo returns to the state before the first
                // change; for example x 1->2 then x 2->3 becomes x 1->3. When either set read no
                // values, both are kept.
                if ( cs.object == cs0.object ) {
                	// merge change sets for the same object
                	Map<String,Object> newValues = cs.newValues;
                	if ( newValues == null && cs0.oldValues == null )
                		l.remove( size - 1 );
                	else if ( newValues == null ) // deleted
                		cs0.newValues = null;
                	else if ( cs0.oldValues == null || cs.oldValues == null )
                		l.add( cs );
                	else {
                		cs0.newValues.putAll( newValues );
                		if ( cs0.oldValues != null ) {
                			for ( String key : cs.oldValues.keySet() ) {
	                			if ( !cs0.oldValues.containsKey( key ) )
	                				cs0.oldValues.put( key, cs.oldValues.get( key ) );
                			}
                		}
                	}
                } else
                	l.add(cs);
            }
        }
        // The pending set is cleared only after recording succeeds; if an exception is thrown
        // above, the set stays until the next startChange replaces it.
        currentChangeSet.remove();
    }

    /**
     * A deletion calls delete, and an edit writes newValues back through setters. A creation does
     * nothing on redo.
     */
    public void redo() {
        if (isDelete()) {
            executeDelete(object);
        }
        if (oldValues != null && newValues != null) {
            applyValues(object, newValues);
        }
    }

	protected void executeDelete(Object o) {
    	executeMethod( o, "delete" );
    }

	/**
	 * Sets the flag so methods invoked here record nothing. It is cleared only if this call set
	 * it, so nested calls keep the outer flag. Invokes the first public no-argument-by-name match
	 * taking no parameters and wraps any failure in RuntimeException.
	 */
	private void executeMethod(Object o, String name) {
		Boolean enter = applyInProgress.get();
		applyInProgress.set( true );
		Method m = null;
		for ( Method m1 : o.getClass().getMethods() ) {
			if ( m1.getName().equals( name ) && m1.getParameterTypes().length == 0 ) {
				m = m1;
				break;
			}
		}
		try {
			m.invoke(o);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			if ( enter == null )
				applyInProgress.remove();
		}
	}

	protected void executeUndelete(Object o) {
    	executeMethod( o, "undelete" );
    }
    
    /**
     * Reverses one set: undelete for a deletion, uncreate for a creation, and setters with
     * oldValues for an edit.
     */
    public void undo() {
        if (isDelete()) {
        	executeUndelete( object );
        }
        if (isCreate()) {
        	executeUncreate( object );
        }
        if ( isDelete() || oldValues != null && newValues != null) {
            applyValues(object, oldValues);
        }
    }

	protected void executeUncreate(Object o) {
    	executeMethod( o, "uncreate" );
    }

    /**
     * Each key is written through the first public method named setP, with the stored value as its
     * argument; a failing setter aborts the remaining keys with a RuntimeException. Unlike
     * executeMethod, this clears the flag on exit even when an outer call had set it.
     */
    private static void applyValues(Object o, Map<String,Object> values) {
    	applyInProgress.set( true );
    	try {
    	Class<?> clazz = o.getClass();

        if (values != null) {
            for (Map.Entry<String,Object> e : values.entrySet()) {
                String propname = e.getKey();

                String setter = "set" + propname.substring(0,1).toUpperCase() + propname.substring(1);
                Method m = null;
                for (Method m1 : clazz.getMethods()) {
                    if (m1.getName().equals(setter)) {
                        m = m1;
                        break;
                    }
                }
                try {
                    m.invoke(o, e.getValue());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        } finally {
        	applyInProgress.remove();
        }
    }
    
}
