/*
 * Spinner entry wrapping a LoanObjectDo, shown in the list by the object's name.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.equipment;

import android.content.res.Resources;

import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.choose.AbstractAsociatedObjectSpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.LoanObjectDo;

import org.ralsarix.util.StringUtil;

public class LoanObjectSpinnerElement extends AbstractAsociatedObjectSpinnerElement<LoanObjectDo> {

    public LoanObjectSpinnerElement(LoanObjectDo t, Resources resources) {
        super(t, resources);
    }

    @Override
    public String toString() {
        // Only the name is shown, passed through nullToEmpty, so two loan objects with equal names
        // produce entries with identical text.
        return StringUtil.nullToEmpty(getT().getName());
    }

}
