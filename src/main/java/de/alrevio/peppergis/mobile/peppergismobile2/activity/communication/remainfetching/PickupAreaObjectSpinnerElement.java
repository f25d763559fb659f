/*
 * Spinner entry over a four-string Quad, shown by its first element.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.remainfetching;

import android.content.res.Resources;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.choose.AbstractAsociatedObjectSpinnerElement;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Quad;

public class PickupAreaObjectSpinnerElement extends
        AbstractAsociatedObjectSpinnerElement<Quad<String, String, String, String>> {

    /**
     * Creates an entry with no Quad, which toString shows as an empty string.
     */
    public PickupAreaObjectSpinnerElement(Resources resources) {
        this(null, resources);
    }

    public PickupAreaObjectSpinnerElement(Quad<String, String, String, String> t, Resources resources) {
        super(t, resources);
    }

    @Override
    public String toString() {
        Quad<String, String, String, String> t = getT();
        // A null Quad and a null first element both end up as an empty string rather than an
        // exception.
        return t == null ? "" : StringUtil.nullToEmpty(t.getElement1());
    }

}
