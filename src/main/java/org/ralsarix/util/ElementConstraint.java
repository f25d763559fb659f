package org.ralsarix.util;

/**
 * A condition an element must meet to be selected.
 *
 * @param <T> type of the checked elements
 */
public interface ElementConstraint<T> {

    boolean checkConstraint(T element);
}
