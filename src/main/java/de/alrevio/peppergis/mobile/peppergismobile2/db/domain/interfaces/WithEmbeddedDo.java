/*
 * Lets an object expose a map from string keys to pairs of strings.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces;

import java.util.Map;

import org.ralsarix.util.datatypes.Tupel;

public interface WithEmbeddedDo {

    public Map<String, Tupel<String,String>> getEmbeddedMap();
}
