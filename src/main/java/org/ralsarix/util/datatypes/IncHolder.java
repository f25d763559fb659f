/*
 * Integer counter starting at 0 or a given value; getAndInc returns the current count, then stores
 * the next.
 */
package org.ralsarix.util.datatypes;

public class IncHolder extends Holder<Integer> {

    public IncHolder() {
        this(0);
    }

    public IncHolder(int initialValue) {
        super(initialValue);
    }

    public int getAndInc() {
        int ret = getElement();
        setElement(ret + 1);
        return ret;
    }
}
