/*
 * Mutable five-value tuple with value equality over all five elements and a matching hash code,
 * both built with the commons-lang builders in the same element order; unlike Quad it defines no
 * ordering.
 */
package org.ralsarix.util.datatypes;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Quint<T, U, V, W, X> implements Serializable {
    private static final long serialVersionUID = 1161442310304105822L;
    private T element1;
    private U element2;
    private V element3;
    private W element4;
    private X element5;

    public Quint() {
        this(null, null, null, null, null);
    }

    public Quint(T element1, U element2, V element3, W element4,
                 X element5) {
        this.element1 = element1;
        this.element2 = element2;
        this.element3 = element3;
        this.element4 = element4;
        this.element5 = element5;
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

    public X getElement5() {
        return element5;
    }

    public void setElement5(X element5) {
        this.element5 = element5;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object param) {
        // Accepts any Quint or subclass; null or another type gives false. Type arguments are
        // erased, so Quints with different type parameters compare by element values alone.
        if (param != null && Quint.class.isAssignableFrom(param.getClass())) {
            final Quint<T, U, V, W, X> paramQuint = (Quint<T, U, V, W, X>) param;
            return new EqualsBuilder()
                    .append(this.getElement1(), paramQuint.getElement1())
                    .append(this.getElement2(), paramQuint.getElement2())
                    .append(this.getElement3(), paramQuint.getElement3())
                    .append(this.getElement4(), paramQuint.getElement4())
                    .append(this.getElement5(), paramQuint.getElement5())
                    .isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Appends the elements in the same order as equals, so equal Quints hash alike; a setter
        // call on a stored Quint changes its hash.
        return new HashCodeBuilder()
                .append(this.getElement1())
                .append(this.getElement2())
                .append(this.getElement3())
                .append(this.getElement4())
                .append(this.getElement5())
                .toHashCode();
    }

    @Override
    public String toString() {
        // ToStringBuilder's default style puts the class name and identity hash code before the
        // bracketed values, so the text differs between equal instances.
        return new ToStringBuilder(this)
                .append(this.getElement1())
                .append(this.getElement2())
                .append(this.getElement3())
                .append(this.getElement4())
                .append(this.getElement5())
                .toString();
    }
}
