package org.ralsarix.util.datatypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

/**
 * Same ordering, equality and hash rules as Tripel, over two elements.
 */
public class Tupel<S, T> implements Comparable<Tupel<S, T>>, Cloneable, Serializable, Iterable<Object> {

  private static final long serialVersionUID = -4478670376250116780L;

  protected S element1;
  protected T element2;

  /**
   * Construct new tupel with the given elements.
   *
   * @param element1 The first element.
   * @param element2 The second element.
   */
  public Tupel(S element1, T element2) {
    this.element1 = element1;
    this.element2 = element2;
  }

  /**
   * Construct new empty tupel.
   */
  public Tupel() {
    this(null, null);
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
   * @param element1 The first element.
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
   * @param element2 The second element.
   */
  public void setElement2(T element2) {
    this.element2 = element2;
  }

  /**
   * Compares element1, then element2 only on a tie. Null sorts first; two nulls, or a
   * non-Comparable first-side element, count as equal at that position.
   */
  @Override
  public int compareTo(Tupel<S, T> tupel) {
    int cmp = 0;
    if (this.element1 != null || tupel.element1 != null) {
      if (this.element1 == null) {
        cmp = -1;
      } else if (tupel.element1 == null) {
        cmp = 1;
      } else if (this.element1 instanceof Comparable) {
        cmp = ((Comparable) this.element1).compareTo(tupel.element1);
      }
    }

    if (cmp == 0 && (this.element2 != null || tupel.element2 != null)) {
      if (this.element2 == null) {
        cmp = -1;
      } else if (tupel.element2 == null) {
        cmp = 1;
      } else if (this.element2 instanceof Comparable) {
        cmp = ((Comparable) this.element2).compareTo(tupel.element2);
      }
    }

    return cmp;
  }

  /**
   * Check for same object.
   *
   * @param obj The object to check.
   * @return True if object is the same, otherwise false.
   */
  public boolean equals(Tupel<?, ?> obj) {
    // Nulls equal each other, and the concrete class is not checked.
    return (obj != null
            && (this.element1 == null ? obj.element1 == null : this.element1.equals(obj.element1))
            && (this.element2 == null ? obj.element2 == null : this.element2.equals(obj.element2)));
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Tupel<?, ?> ? this.equals((Tupel<?, ?>) obj) : false;
  }

  @Override
  public int hashCode() {

    // Only the low 16 bits of element1's hash survive. Example: 0xABCD stays 0xABCD (bit 12 is
    // clear) and shifts to 0xABCD0000 with the sign bit clear. A hash of 0x1ABCD gives the same
    // result.
    int tmp = this.element1 == null ? 0 : this.element1.hashCode(), hashcode = 0x0000EFFF & tmp;
    hashcode = hashcode << (hashcode >>> 0x00000010) + 0x00000010;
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
    ret += ")";

    return ret;

  }

  /**
   * Builds a new Tupel rather than calling super.clone(), so a subclass gets back a plain Tupel.
   * The elements are shared, not copied.
   */
  @Override
  public Tupel<S, T> clone() {
    return new Tupel<>(this.element1, this.element2);
  }

  /**
   * Yields element1 then element2, read through the getters at each next() call. Removal is
   * unsupported.
   */
  @Override
  public Iterator<Object> iterator() {
    Iterator<Object> ret = new Iterator<Object>() {

      private int pos = 0;

      @Override
      public boolean hasNext() {
        return pos < 2;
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
   * Returns tupel with swapped elements.
   *
   * @return A new tupel with swapped elements.
   */
  public Tupel<T, S> reverse() {
    // Always returns a new Tupel and leaves this one unchanged.
    return new Tupel<>(this.element2, this.element1);
  }

  /**
   * Maps two arrays into a list of {@link Tupel} by first and second element.
   *
   * @param elements Array one.
   * @param elems2 Array two.
   * @param <S> The first element type.
   * @param <T> The second element type.
   * @return A list of tupel containing the elements.
   */
  public static <S, T> List<Tupel<S, T>> tupelize(S[] elements, T[] elems2) {
    // The arrays must have equal length or a RuntimeException without message is thrown. Empty
    // arrays give an empty list.
    if (elements.length != elems2.length) {
      throw new RuntimeException();
    }

    List<Tupel<S, T>> ret = new ArrayList<>(elements.length);
    for (int i = 0; i < elements.length; i++) {
      ret.add(new Tupel<S, T>(elements[i], elems2[i]));

    }
    return ret;
  }

  /**
   * Splits the given list of {@link Tupel} into their first element.
   *
   * @param list The list to split.
   * @param <S> The second type.
   * @param <T> The first type.
   * @return The list of the list's element's first elements.
   */
  public static <T, S> List<T> split1(Collection<Tupel<T, S>> list) {
    // Order follows the collection's iteration; null elements are kept.
    return list.stream().map(t -> t.getElement1()).collect(Collectors.toList());
  }

  /**
   * Splits the given list of {@link Tupel} into their second element.
   *
   * @param list The list to split.
   * @param <T> The second type.
   * @param <S> The first type.
   * @return The list of the list's element's second elements.
   */
  public static <T, S> List<T> split2(Collection<Tupel<S, T>> list) {
    // Result elements have the tupels' second type.
    return list.stream().map(t -> t.getElement2()).collect(Collectors.toList());
  }

}
