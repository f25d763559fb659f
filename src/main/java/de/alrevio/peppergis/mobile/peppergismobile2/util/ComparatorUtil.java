/*
 * Null-tolerant comparison of Comparable values, and a linear search for the greatest element
 * under a given comparator.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

public final class ComparatorUtil {

    private ComparatorUtil() {
    }

    public static <T extends Comparable<T>> int compareNullSafe(T o1, T o2) {
        return compareNullSafe(o1, o2, true);
    }

    public static <T extends Comparable<T>> int compareNullSafe(T o1, T o2, boolean nullHigh) {
        int ret;
        // Identical references, including two nulls, compare as 0 before any null check.
        if (o1 == o2) {
            ret = 0;
        }
        else if (o1 == null) {
            // With nullHigh true a null first argument gives -1, so null sorts before any non-null
            // value; false reverses this.
            ret = nullHigh ? -1 : 1;
        }
        else if (o2 == null) {
            ret = nullHigh ? 1 : -1;
        }
        else {
            ret = o1.compareTo(o2);
        }
        return ret;
    }

    /**
     * col must not be null; an empty collection gives null.
     */
    public static <T> T findMax(Collection<T> col, Comparator<T> comp) {
        if (col.isEmpty()) {
            return null;
        }
        Iterator<T> iterator = col.iterator();
        T ret = iterator.next();
        while (iterator.hasNext()) {
            T next = iterator.next();
            // The comparison is strict, so among equal maxima the first one met in iteration order
            // is kept.
            if (comp.compare(ret, next) < 0) {
                ret = next;
            }
        }
        return ret;
    }

}
