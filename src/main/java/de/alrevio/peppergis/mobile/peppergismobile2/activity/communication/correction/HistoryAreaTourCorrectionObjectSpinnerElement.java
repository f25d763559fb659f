/*
 * Spinner element wrapping a HistoryAreaTourCorrectionObjectDo, labelled with the localized area
 * string followed by layer, area and delivery round.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.correction;

import android.content.res.Resources;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.choose.AbstractAsociatedObjectSpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourCorrectionObjectDo;

public class HistoryAreaTourCorrectionObjectSpinnerElement extends AbstractAsociatedObjectSpinnerElement<HistoryAreaTourCorrectionObjectDo> {

    public HistoryAreaTourCorrectionObjectSpinnerElement(HistoryAreaTourCorrectionObjectDo historyAreaTourCorrectionObjectDo, Resources resources) {
        super(historyAreaTourCorrectionObjectDo, resources);
    }

    /**
     * For example, area string "Area", layer "A", area "7" and round "2" give "Area A - 7 - 2".
     * Null fields print as "null", and a null associated object throws NullPointerException.
     */
    @Override
    public String toString() {
        HistoryAreaTourCorrectionObjectDo historyAreaTourCorrectionObjectDo = getT();
        return getResources().getString(R.string.area) + " " + historyAreaTourCorrectionObjectDo.getLayer()
                + " - " + historyAreaTourCorrectionObjectDo.getArea() + " - " + historyAreaTourCorrectionObjectDo.getDeliveryRound();
    }
}
