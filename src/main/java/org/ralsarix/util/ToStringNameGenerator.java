package org.ralsarix.util;

/**
 * Names an object by its toString(); null is named "null", as StringBuilder.append does.
 *
 * @param <T> type of the named objects
 */
public class ToStringNameGenerator<T> implements NameGenerator<T> {

    @Override
    public String getName(T object) {
        return String.valueOf(object);
    }
}
