package org.ralsarix.util.datatypes;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders values by the index the lookup gives them, i.e. by their position in the array the
 * lookup was built from. Every compared value must be in the lookup.
 */
public class ArrayValuesComparator implements Comparator<String> {

    private final Map<String, Integer> lookup;

    public ArrayValuesComparator(Map<String, Integer> lookup) {
        this.lookup = lookup;
    }

    @Override
    public int compare(String value1, String value2) {
        return lookup.get(value1).compareTo(lookup.get(value2));
    }
}
