/*
 * Collects key/value pairs and renders them as "full.ClassName [key1: value1, key2: value2]",
 * keeping insertion order. A null target object leaves the class name empty, and null values print
 * as "null".
 */
package org.ralsarix.util;

import java.util.LinkedList;
import java.util.List;

import org.ralsarix.util.datatypes.Tupel;

public class ToStringBuilder {

    private List<Tupel<String, Object>> elements =
        new LinkedList<Tupel<String, Object>>();

    private Object object;

    public ToStringBuilder(Object o) {
        this.object = o;
    }

    public ToStringBuilder append(String key, Object element) {
        elements.add(new Tupel<String, Object>(key, element));
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sbuilder =
            new StringBuilder((object == null) ? "" : object.getClass().getName()).append(" [");

        elements.forEach((tupel) -> {
            final Object value = tupel.getElement2();
            // Comparing by identity with the first tuple suppresses the comma before the first
            // entry only.
            if (tupel != elements.get(0)) {
                sbuilder.append(", ");
            }
            sbuilder.append(tupel.getElement1())
                .append(": ")
                .append((value == null) ? "null" : value.toString());
        });

        return sbuilder.append("]").toString();
    }
}
