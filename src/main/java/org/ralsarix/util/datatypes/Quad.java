/*
 * Mutable four-value tuple with value equality, a matching hash code, a "(a,b,c,d)" text form, a
 * reversed copy and a lexicographic ordering. equals and hashCode feed all four elements in the
 * same order through the commons-lang builders, so they stay consistent; compareTo starts at
 * element1 and moves on only on a tie.
 */
package org.ralsarix.util.datatypes;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Quad<T, U, V, W> implements Serializable, Comparable<Quad<T, U, V, W>> {

    private static final long serialVersionUID = -6973437079387856047L;

    private T element1;
    private U element2;
    private V element3;
    private W element4;

    public Quad(T element1, U element2, V element3, W element4) {
        this();
        this.element1 = element1;
        this.element2 = element2;
        this.element3 = element3;
        this.element4 = element4;
    }

    public Quad() {
    }

    public T getElement1() {
        return element1;
    }

    public void setElement1(T element1) {
        this.element1 = element1;
    }

    public U getElement2() {
        return element2;
    }

    public void setElement2(U element2) {
        this.element2 = element2;
    }

    public V getElement3() {
        return element3;
    }

    public void setElement3(V element3) {
        this.element3 = element3;
    }

    public W getElement4() {
        return element4;
    }

    public void setElement4(W element4) {
        this.element4 = element4;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object param) {
        // Any Quad or subclass instance is accepted, so a subclass instance equals a Quad when all
        // four elements match.
        if (param != null && Quad.class.isAssignableFrom(param.getClass())) {
            final Quad<T,U,V,W> paramQuad = (Quad<T,U,V,W>)param;
            return new EqualsBuilder()
                            .append(this.getElement1(), paramQuad.getElement1())
                            .append(this.getElement2(), paramQuad.getElement2())
                            .append(this.getElement3(), paramQuad.getElement3())
                            .append(this.getElement4(), paramQuad.getElement4())
                            .isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                        .append(this.getElement1())
                        .append(this.getElement2())
                        .append(this.getElement3())
                        .append(this.getElement4())
                        .toHashCode();
    }

    @Override
    public String toString() {
        String result = "(";
        // A null element prints as "null".
        result += (element1 == null ? "null" : element1.toString()) + ",";
        result += (element2 == null ? "null" : element2.toString()) + ",";
        result += (element3 == null ? "null" : element3.toString()) + ",";
        result += (element4 == null ? "null" : element4.toString());
        result += ")";

        return result;
    }

    /**
     * Reverses both the element order and the type parameters; the new Quad holds the same element
     * references.
     */
    public Quad<W, V, U, T> reverse() {
        return new Quad<>(element4, element3, element2, element1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(Quad<T, U, V, W> param) {
        int ret = 0;
        // Each step: two nulls tie, a null sorts before a value, a non-Comparable element ties so
        // the next element decides, and Comparables of different types may throw
        // ClassCastException. Example (1,null,x,y) against (1,"a",x,y): element1 ties, element2
        // null gives -1.
        if (element1 == null && param.element1 == null) {
            ret = 0;
        } else if (element1 == null) {
            ret = -1;
        } else if (param.element1 == null) {
            ret = 1;
        } else if (element1 instanceof Comparable<?>) {
            ret = ((Comparable<T>) element1).compareTo(param.element1);
        }
        if (ret != 0) {
            return ret;
        }
        if (element2 == null && param.element2 == null) {
            ret = 0;
        } else if (element2 == null) {
            ret = -1;
        } else if (param.element2 == null) {
            ret = 1;
        } else if (element2 instanceof Comparable<?>) {
            ret = ((Comparable<U>) element2).compareTo(param.element2);
        }
        if (ret != 0) {
            return ret;
        }
        if (element3 == null && param.element3 == null) {
            ret = 0;
        } else if (element3 == null) {
            ret = -1;
        } else if (param.element3 == null) {
            ret = 1;
        } else if (element3 instanceof Comparable<?>) {
            ret = ((Comparable<V>) element3).compareTo(param.element3);
        }
        if (ret != 0) {
            return ret;
        }
        if (element4 == null && param.element4 == null) {
            ret = 0;
        } else if (element4 == null) {
            ret = -1;
        } else if (param.element4 == null) {
            ret = 1;
        } else if (element4 instanceof Comparable<?>) {
            ret = ((Comparable<W>) element4).compareTo(param.element4);
        }
        // A 0 can also come from non-Comparable elements that differ under equals, so a sorted set
        // keyed on Quad treats such Quads as one.
        return ret;
    }
}
