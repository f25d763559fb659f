package org.ralsarix.util;

/**
 * A value that is local to the current context, here the current thread. It is null until the
 * context sets it.
 *
 * @param <T> type of the value
 */
public class ContextLocal<T> extends ThreadLocal<T> {
}
