package org.ralsarix.util.datatypes;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

/**
 * Ordering and equality go element by element over all three elements. hashCode uses only element1
 * and element2, so tripels that differ only in element3 share a hash but are still unequal.
 */
public class Tripel<S, T, U> implements Comparable<Tripel<S, T, U>>, Iterable<Object>, Serializable {

  /**
   * Changing this value breaks deserialization of instances written under the old one.
   */
  private static final long serialVersionUID = 2357346261318596411L;

  protected S element1;
  protected T element2;
  protected U element3;

  /**
   * Construct new tripel with the given elements.
   *
   * @param element1
   *          The first element.
   * @param element2
   *          The second element.
   * @param element3
   *          The third element.
   */
  public Tripel(S element1, T element2, U element3) {
    this();
    this.element1 = element1;
    this.element2 = element2;
    this.element3 = element3;

  }

  /**
   * Construct new empty tripel.
   */
  public Tripel() {

  }

  /**
   * @return The first element.
   */
  public S getElement1() {
    return this.element1;
  }

  /**
   * Sets the first element.
   *
   * @param element1
   *          The first element.
   */
  public void setElement1(S element1) {
    this.element1 = element1;
  }

  /**
   * @return The second element.
   */
  public T getElement2() {
    return this.element2;
  }

  /**
   * Sets the second element.
   *
   * @param element2
   *          The second element.
   */
  public void setElement2(T element2) {
    this.element2 = element2;
  }

  /**
   * @return The third element.
   */
  public U getElement3() {
    return this.element3;
  }

  /**
   * Sets the third element.
   *
   * @param element3
   *          The third element.
   */
  public void setElement3(U element3) {
    this.element3 = element3;
  }

  /**
   * Compares element1, then element2, then element3, moving on only while the result is 0. A null
   * element sorts before any non-null one. Two nulls, or a first-side element that is not
   * Comparable, count as equal at that position. The raw cast means an element of mismatched type
   * on the other side surfaces as ClassCastException.
   */
  @Override
  public int compareTo(Tripel<S, T, U> tripel) {
    int cmp = 0;

    if (this.element1 != null || tripel.element1 != null) {
      if (this.element1 == null) {
        cmp = -1;
      } else if (tripel.element1 == null) {
        cmp = 1;
      } else if (this.element1 instanceof Comparable) {
        cmp = ((Comparable) this.element1).compareTo(tripel.element1);
      }
    }

    if (cmp == 0 && (this.element2 != null || tripel.element2 != null)) {
      if (this.element2 == null) {
        cmp = -1;
      } else if (tripel.element2 == null) {
        cmp = 1;
      } else if (this.element2 instanceof Comparable) {
        cmp = ((Comparable) this.element2).compareTo(tripel.element2);
      }
    }

    if (cmp == 0 && (this.element3 != null || tripel.element3 != null)) {
      if (this.element3 == null) {
        cmp = -1;
      } else if (tripel.element3 == null) {
        cmp = 1;
      } else if (this.element3 instanceof Comparable) {
        cmp = ((Comparable) this.element3).compareTo(tripel.element3);
      }
    }

    return cmp;
  }

  /**
   * Check for same object.
   *
   * @param obj
   *          The object to check.
   * @return True if object is the same, otherwise false.
   */
  public boolean equals(Tripel<?, ?, ?> obj) {
    // Element-wise equals where nulls equal each other. The concrete class is not checked, so an
    // unmodifiable tripel equals a plain one holding the same elements.
    return (obj != null
        && (this.element1 == null ? obj.element1 == null : this.element1.equals(obj.element1))
        && (this.element2 == null ? obj.element2 == null : this.element2.equals(obj.element2))
        && (this.element3 == null ? obj.element3 == null : this.element3.equals(obj.element3)));
  }

  @Override
  public boolean equals(Object obj) {
    // Any Tripel, whatever its type arguments, goes to the typed overload; everything else, null
    // included, is unequal.
    return obj instanceof Tripel<?, ?, ?> ? this.equals((Tripel<?, ?, ?>) obj) : false;
  }

  @Override
  public int hashCode() {
    // Keeps the low 16 bits of element1's hash except bit 12 (mask 0xEFFF). The upper 16 bits are
    // discarded, so the masked value fits in 16 bits.
    int tmp = this.element1 == null ? 0 : this.element1.hashCode(), hashcode = 0x0000EFFF & tmp;
    // + binds tighter than <<, so the shift is (hashcode >>> 16) + 16, which is always 16 here.
    hashcode = hashcode << (hashcode >>> 0x00000010) + 0x00000010;
    // Bit 12, cleared by the mask, returns as the sign bit. Example: an element1 hash of 0x1234
    // masks to 0x0234 and shifts to 0x02340000, which becomes 0x82340000. With an element2 hash of
    // 5 the result is 0x82340005.
    if ((tmp & 0x00001000) != 0) {
      hashcode |= 0x80000000;
    }
    tmp = this.element2 == null ? 0 : this.element2.hashCode();
    hashcode ^= tmp;

    return hashcode;
  }

  @Override
  public String toString() {
    String ret = "(", el1 = element1 == null ? "null" : element1.toString();
    ret += el1;
    ret += ",";
    String el2 = element2 == null ? "null" : element2.toString();
    ret += el2;
    ret += ",";
    String el3 = element3 == null ? "null" : element3.toString();
    ret += el3;
    ret += ")";

    return ret;
  }

  /**
   * Yields element1, element2 and element3 in that order, nulls included. Each value is read
   * through its getter at the next() call, so setter changes made mid-iteration show up. Removal
   * is unsupported.
   */
  @Override
  public Iterator<Object> iterator() {
    Iterator<Object> ret = new Iterator<Object>() {

      private int pos = 0;

      @Override
      public boolean hasNext() {
        return pos < 3;
      }

      @Override
      public Object next() {
        switch (pos) {
          case 0:
            pos++;
            return getElement1();
          case 1:
            pos++;
            return getElement2();
          case 2:
            pos++;
            return getElement3();
          default:
            throw new NoSuchElementException();
        }
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();

      }
    };

    return ret;
  }

  /**
   * Construct a new unmodifiable {@link Tripel} from the given tripel.
   *
   * @param tripel
   *          The tripel.
   * @param <S>
   *          The first type.
   * @param <T>
   *          The second type.
   * @param <U>
   *          The third type.
   * @return The unmodifiable tripel.
   */
  public static <S, T, U> Tripel<S, T, U> unmodifiable(Tripel<S, T, U> tripel) {
    // Copies the three references once. Later setter calls on the source are not seen, and mutable
    // elements stay shared.
    return new UnmodifiableTripel<S, T, U>(tripel);
  }

  /**
   * Returns tripel with swapped elements.
   *
   * @return A new tripel with swapped elements.
   */
  public Tripel<U, T, S> reverse() {
    // element2 keeps its place. The result is always a plain, modifiable Tripel, even when called
    // on an unmodifiable one.
    return new Tripel<U, T, S>(this.element3, this.element2, this.element1);
  }

  /**
   * Splits the given list of {@link Tripel} into their first element.
   *
   * @param list
   *          The list to split.
   * @param <X>
   *          The first type.
   * @param <Y>
   *          The second type.
   * @param <Z>
   *          The third type.
   * @return The list of the list's element's first elements.
   */
  public static <X, Y, Z> List<X> split1(Collection<Tripel<X, Y, Z>> list) {
    // Keeps the collection's iteration order and any null first elements. A null collection or
    // null entry throws NullPointerException.
    return list.stream().map(t -> t.getElement1()).collect(Collectors.toList());
  }

  /**
   * All setters throw, so the values are fixed at construction from the source tripel.
   */
  private static class UnmodifiableTripel<S, T, U> extends Tripel<S, T, U> {

    private static final long serialVersionUID = 2957077688311839056L;

    public UnmodifiableTripel(Tripel<S, T, U> tripel) {
      super(tripel.getElement1(), tripel.getElement2(), tripel.getElement3());
    }

    @Override
    public void setElement1(S element1) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setElement2(T element2) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setElement3(U element3) {
      throw new UnsupportedOperationException();
    }
  }

}
