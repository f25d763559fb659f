/*
 * Spinner entry over a label/area pair, such as those from PickupAreaObjectCache.getDayEntry,
 * shown by its label.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.remainfetching;

import android.content.res.Resources;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.choose.AbstractAsociatedObjectSpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.PickupAreaDo;

import org.ralsarix.util.datatypes.Tupel;

public class TimeBasedPickupAreaObjectSpinnerElement extends
        AbstractAsociatedObjectSpinnerElement<Tupel<String, PickupAreaDo>> {

    public TimeBasedPickupAreaObjectSpinnerElement(Tupel<String, PickupAreaDo> pickupAreaDo, Resources resources) {
        super(pickupAreaDo, resources);
    }

    @Override
    public String toString() {
        // Unlike the other entries, this has no null guard: if getT() returns null this throws
        // NullPointerException, and a null label is returned as null.
        return getT().getElement1();
    }

}
