/*
 * Adds a second, "till" date to the request form so that a request covers a span of days.
 * fillDataSpecific inserts the till row right after the from row. The picked till date is kept in
 * tillDate, which feeds validation, the start date of both pickers and the four-argument
 * createRequestDo that subclasses implement. The base fillData calls fillDataSpecific before
 * setLabels, so the till row already exists when the label registered in expandLabelMap is added.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractFromTillDateCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.WidgetUtil;

import java.util.Date;
import java.util.Map;
import java.util.function.Supplier;

import org.ralsarix.util.datatypes.Tupel;

public abstract class AbstractFromTillRequestViewWrapper<T extends AbstractFromTillDateCommunicationRequestDo> extends AbstractRequestViewWrapper<T> {

    /**
     * Till date picked for a new request, null until chosen. It lives on the wrapper, so filling
     * the view again shows it again.
     */
    private Date tillDate;

    protected AbstractFromTillRequestViewWrapper(CommunicationActivity activity) {
        super(activity);
    }

    protected AbstractFromTillRequestViewWrapper(CommunicationActivity activity, T request) {
        super(activity, request);
    }

    @Override
    protected void fillDataSpecific() {
        View v = getView();
        ViewGroup viewGroup = v.findViewById(R.id.newRequest2BaseScrollContent);

        // Finds the index just past the from row. Without a from row the loop stops at
        // getChildCount() and the till row is appended at the end.
        int index = 0;
        for (;index < viewGroup.getChildCount(); index++) {
            if (viewGroup.getChildAt(index).getId() == R.id.newRequest2BaseFromView) {
                index++; // insert after the "from"-view
                break;
            }
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.communication_new_request2_till_extension, viewGroup, false);

        viewGroup.addView(view, index);

        EditText editText = view.findViewById(R.id.newRequest2TillExtensionTill);
        View view2 = v.findViewById(R.id.newRequest2TillExtensionTillView);

        // Typing is blocked; the date changes only through the picker opened by the click listener
        // below.
        editText.setKeyListener(null);

        AbstractFromTillDateCommunicationRequestDo requestDo = (AbstractFromTillDateCommunicationRequestDo) getRequest();

        // A new request gets an editable till date; a stored request only displays its saved till
        // date.
        if (requestDo == null) {
            if (tillDate != null) {
                editText.setText(FormUtil.formatDate(tillDate));
            }

            WidgetUtil.setOnClickListenerRecursive(view2, new DateEditListener(editText, getDateSupplierForTill()) {

                @Override
                protected void setDate(Date date) {
                    tillDate = date;
                }

                @Override
                protected Date getShowDate() {
                    return getTillDateShowDate();
                }
            });
        } else {
            editText.setText(FormUtil.formatDate(requestDo.getTillDate()));
        }
    }

    @Override
    protected Date getDateShowDate() {
        // The from picker opens on the from date, or on the till date when only that one has been
        // chosen.
        Date dateShowDate = super.getDateShowDate();
        return dateShowDate == null ? tillDate : dateShowDate;
    }

    protected Date getTillDateShowDate() {
        // Mirrors getDateShowDate: the till picker falls back to the from date.
        return tillDate == null ? getDate() : tillDate;
    }

    @Override
    protected String[] getCheckRequestErrorMessage(Date date, String comment) {
        // Both dates are required. A till date on the same calendar day as the from date passes;
        // only an earlier day is rejected, e.g. from the 12th till the 10th.
        if (date == null || tillDate == null) {
            return new String[] {getActivity().getResources().getString(R.string.newRequestErrorNoDates)};
        }
        if (!TimeUtil.isSameDay(date, tillDate) && tillDate.before(date)) {
            return new String[] {getActivity().getResources().getString(R.string.newRequestErrorTillBeforeFromDate)};
        }
        return null;
    }

    @Override
    protected final T createRequestDo(Date date, String comment, Dao dao) {
        // Final, so every subclass receives the till date through the four-argument variant.
        return createRequestDo(date, comment, tillDate, dao);
    }

    protected abstract T createRequestDo(Date date, String comment, Date tillDate, Dao dao);

    protected Supplier<Date> getDateSupplierForTill() {
        // Null leaves the till picker unrestricted.
        return null;
    }

    @Override
    protected void expandLabelMap(Map<Integer, Tupel<Integer, Boolean>> labelMap) {
        // Gives the inserted till row a visible label, like the base from row.
        labelMap.put(R.id.newRequest2TillExtensionTillView, new Tupel<>(R.string.till, true));
    }

    protected Date getTillDate() {
        return tillDate;
    }
}
