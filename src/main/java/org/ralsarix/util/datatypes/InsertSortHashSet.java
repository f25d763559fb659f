/*
 * Set that keeps insertion order: elements holds the order and elementMap maps each element to its
 * index there, giving hash lookups for add and contains. Both structures must hold the same
 * elements; removing one element deletes it from both and then rewrites all indexes, costing time
 * linear in the size. Iteration and toArray follow the list, so elements come back in the order
 * first added.
 */
package org.ralsarix.util.datatypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InsertSortHashSet<T> implements Set<T> {

    private Map<T, Integer> elementMap;
    private List<T> elements;

    public InsertSortHashSet() {
        elementMap = new HashMap<>();
        elements = new ArrayList<>();
    }

    @Override
    public boolean add(T e) {
        boolean ret = false;
        // A repeated element keeps its original position and returns false.
        if (!elementMap.containsKey(e)) {
            elementMap.put(e, elements.size());
            ret = elements.add(e);
        }
        return ret;
    }

    @Override
    public boolean addAll(final Collection<? extends T> c) {
        boolean ret = false;
        for (T e : c) {
             if (add(e)) {
                 ret = true;
             }
        }
        return ret;
    }

    @Override
    public void clear() {
        elements.clear();
        elementMap.clear();
    }

    @Override
    public boolean contains(Object o) {
        return elementMap.containsKey(o);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        // Searched in the list, a linear scan per element, with the same result as the map.
        return elements.containsAll(c);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Set)) {
            return false;
        }
        Set<?> other = (Set<?>) o;
        // For sets, equal sizes plus containment in one direction suffice.
        return other.size() == elements.size() && elementMap.keySet().containsAll(other);
    }

    @Override
    public int hashCode() {
        // Sum of element hashes through the key set, matching the Set contract and equals above.
        return elementMap.keySet().hashCode();
    }

    @Override
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        final Iterator<T> it = elements.iterator();
        return new Iterator<T>() {
            private T last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                last = it.next();
                return last;
            }

            @Override
            public void remove() {
                // The list removal must come first so the reindexing loop sees the shortened list;
                // calling remove before next throws IllegalStateException from the list iterator.
                it.remove();
                elementMap.remove(last);
                for (int j = 0; j < elements.size(); j++) {
                    elementMap.put(elements.get(j), j);
                }
            }
        };
    }

    @Override
    public boolean remove(Object o) {
        if (elementMap.containsKey(o)) {
            int i = elementMap.get(o);
            elementMap.remove(o);
            // i is an int, so this is List.remove(int) by position, not by value.
            elements.remove(i);
            // Positionen nach dem Entfernen neu vergeben
            for (int j = 0; j < elements.size(); j++) {
                elementMap.put(elements.get(j), j);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        boolean ret = false;
        for (Object o : c) {
            if (remove(o)) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        // Candidates are collected first because removing while iterating elements would break
        // that iteration.
        Collection<T> toRemove = new ArrayList<>();
        for (T element : elements) {
            if (!c.contains(element)) {
                toRemove.add(element);
            }
        }
        return removeAll(toRemove);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public Object[] toArray() {
        return elements.toArray();
    }

    @Override
    public <S> S[] toArray(final S[] a) {
        return elements.toArray(a);
    }
}
