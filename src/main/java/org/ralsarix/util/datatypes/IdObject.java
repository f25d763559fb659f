/*
 * Composite key whose equality and hash code come from an ordered list of values, copied at
 * construction so later changes to the caller's array or list don't affect it.
 */
package org.ralsarix.util.datatypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class IdObject {

    private List<Object> idObjects;

    public IdObject(Object... idObjects) {
        this.idObjects = new ArrayList<>(idObjects.length);
        for (Object object : idObjects) {
            this.idObjects.add(object);
        }
    }

    public IdObject(List<Object> idObjects) {
        this.idObjects = new ArrayList<>(idObjects);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IdObject) {
            IdObject idObject = (IdObject) o;
            // Equal only with the same count and pairwise-equal values in the same order;
            // EqualsBuilder compares array values by content.
            if (idObjects.size() != idObject.idObjects.size()) {
                return false;
            }
            EqualsBuilder builder = new EqualsBuilder();
            Iterator<Object> it1 = this.idObjects.iterator();
            Iterator<Object> it2 = idObject.idObjects.iterator();
            while (it1.hasNext()) {
                builder.append(it1.next(), it2.next());
            }
            return builder.isEquals();
        }
        // o is not an IdObject here, so it cannot be this and the result is false, null included.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        idObjects.forEach(o -> builder.append(o));
        return builder.toHashCode();
    }
}
