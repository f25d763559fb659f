/*
 * Spinner element wrapping a TourCorrectionObjectDo, labelled with the localized tour string, a
 * space and the tour name.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.correction;

import android.content.res.Resources;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.choose.AbstractAsociatedObjectSpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourCorrectionObjectDo;

public class TourCorrectionObjectSpinnerElement extends AbstractAsociatedObjectSpinnerElement<TourCorrectionObjectDo> {

    public TourCorrectionObjectSpinnerElement(TourCorrectionObjectDo tourCorrectionObjectDo, Resources resources) {
        super(tourCorrectionObjectDo, resources);
    }

    /**
     * A null tour name prints as "null", while a null associated object makes getTourName throw
     * NullPointerException.
     */
    @Override
    public String toString() {
        TourCorrectionObjectDo tourCorrectionObjectDo = getT();
        return getResources().getString(R.string.tour) + " " + tourCorrectionObjectDo.getTourName();
    }
}
