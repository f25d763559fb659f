package org.ralsarix.util;

/**
 * Maps an object to the text under which it is shown or joined.
 *
 * @param <T> type of the named objects
 */
public interface NameGenerator<T> {

    String getName(T object);
}
