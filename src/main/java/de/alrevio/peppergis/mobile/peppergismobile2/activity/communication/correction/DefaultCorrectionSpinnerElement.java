/*
 * Spinner element whose label is always an empty string, for an option carrying no object.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.correction;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.choose.AbstractObjectSpinnerElement;

public class DefaultCorrectionSpinnerElement extends AbstractObjectSpinnerElement {

    @Override
    public String toString() {
        return "";
    }
}
