/*
 * Pair whose ordering, equality and hash code depend only on element1, leaving element2 as
 * attached payload; two tuples with equal keys and different payloads count as equal.
 */
package org.ralsarix.util.datatypes;

public class SortTupel<S extends Comparable<S>, T> implements Comparable<SortTupel<S, T>> {

    protected S element1;
    protected T element2;

    public SortTupel(S element1, T element2) {
        this.element1 = element1;
        this.element2 = element2;
    }

    public S getElement1() {
        return element1;
    }

    public void setElement1(S element1) {
        this.element1 = element1;
    }

    public T getElement2() {
        return element2;
    }

    public void setElement2(T element2) {
        this.element2 = element2;
    }

    @Override
    public int compareTo(SortTupel<S, T> eingabeInfo) {
        int ret = 0;
        // Null keys sort first and two null keys tie.
        if (element1 == null && eingabeInfo.element1 == null) {
            return ret;
        }
        if (element1 == null) {
            return -1;
        }
        if (eingabeInfo.element1 == null) {
            return 1;
        }
        ret = element1.compareTo(eingabeInfo.element1);
        return ret;
    }

    public boolean equals(SortTupel<?, ?> eingabeInfo) {
        if (eingabeInfo == null) {
            return false;
        }
        if (element1 == null) {
            return eingabeInfo.element1 == null;
        }
        return element1.equals(eingabeInfo.element1);
    }

    @Override
    public boolean equals(Object eingabeInfo) {
        if (eingabeInfo instanceof SortTupel<?, ?>) {
            return equals((SortTupel<?, ?>) eingabeInfo);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (element1 != null) {
            result = element1.hashCode();
        }
        // Keeps the low 16 bits minus bit 12 and moves them to the upper half; masked fits in 16
        // bits, so a is 0 and the shift is 16, and bit 12 goes to bit 31. Example 0x1234: masked
        // 0x0234, shifted 0x02340000, bit 12 set, result 0x82340000.
        int masked = result & 0xefff;
        int a = masked >>> 16; // logisches shift
        int shifted = masked << (16 + a);
        if ((result & 0x1000) != 0) { // falls Bit 12 gesetzt
            shifted |= 0x80000000; // 32. Bit
        }
        return shifted;
    }

    @Override
    public String toString() {
        return element1 == null ? "null" : element1.toString();
    }
}
