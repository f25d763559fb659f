/*
 * Mutable single-value box whose equality, hash code and ordering all follow the held element, so
 * holders can act as keys or be sorted by content.
 */
package org.ralsarix.util.datatypes;

import java.io.Serializable;

public class Holder<T> implements Comparable<Holder<T>>, Serializable {

    private static final long serialVersionUID = -3056113494050062119L;
    protected T element;

    public Holder() {
        this(null);
    }

    public Holder(final T element) {
        this.element = element;
    }

    public T getElement() {
        return element;
    }

    public void setElement(T element) {
        this.element = element;
    }

    @Override
    public int compareTo(Holder<T> eingabeInfo) {
        // Null sorts before any value and two nulls tie; a non-Comparable element compares as 0,
        // and a Comparable one may throw ClassCastException against another type.
        int ret = 0;
        if (element != null || eingabeInfo.element != null) {
            if (element == null) {
                return -1;
            }
            if (eingabeInfo.element == null) {
                return 1;
            }
            if (element instanceof Comparable<?>) {
                return ((Comparable) element).compareTo(eingabeInfo.element);
            }
        }
        return ret;
    }

    public boolean equals(Holder<?> eingabeInfo) {
        if (eingabeInfo != null && (element == null ? eingabeInfo.element == null : element.equals(eingabeInfo.element))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object eingabeInfo) {
        if (eingabeInfo instanceof Holder<?>) {
            return equals((Holder<?>) eingabeInfo);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals, so changing the element of a holder already stored in a hash-based
        // collection leaves it in the wrong bucket.
        if (element == null) {
            return 0;
        }
        return element.hashCode();
    }

    @Override
    public String toString() {
        String wrap = "(";
        wrap += 
        (element == null ? "null" : element.toString()) + ")";
        return wrap;
    }
}
