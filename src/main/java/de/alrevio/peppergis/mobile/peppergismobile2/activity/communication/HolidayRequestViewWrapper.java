/*
 * Creates holiday requests and shows existing ones through the from/till form of its base class.
 * New requests are stored with status OPEN and holiday type PAID, using the chosen start date and
 * the till date. When an existing request is displayed, fillDataSpecific adds a read-only row
 * after the comment row with the holiday type text, treating a null type as paid.
 * getDateSupplierForFrom supplies getTillDate and getDateSupplierForTill supplies getDate.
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
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HolidayCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.HolidayType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Date;
import java.util.function.Supplier;

public class HolidayRequestViewWrapper extends AbstractFromTillRequestViewWrapper<HolidayCommunicationRequestDo> {

    protected HolidayRequestViewWrapper(CommunicationActivity activity) {
        super(activity);
    }

    protected HolidayRequestViewWrapper(CommunicationActivity activity, HolidayCommunicationRequestDo request) {
        super(activity, request);
    }

    @Override
    protected int getBackgroundResourceId() {
        return getColorResourceId(CommunicationRequestType.HOLIDAY);
    }

    @Override
    protected HolidayCommunicationRequestDo createRequestDo(Date date, String comment, Date tillDay, Dao dao) {
        // date is the chosen start day and tillDay the end day; the creation time is the current
        // time, and the type is always PAID.
        return new HolidayCommunicationRequestDo(new InternalStorageHandler(getActivity()), date, comment, CommunicationRequestStatus.OPEN, new Date(), null, null, null, null, false, tillDay, HolidayType.PAID);
    }

    @Override
    protected void fillDataSpecific() {
        // The base rows are built first so that the comment row exists to anchor the extension.
        super.fillDataSpecific();
        HolidayCommunicationRequestDo request = getRequest();
        // New requests get no type row, since their type is always PAID.
        if (request != null) {
            ViewGroup scrollContent = (ViewGroup) getView().findViewById(R.id.newRequest2BaseScrollContent);
            // the holiday type extension is inserted directly after the comment row
            int idx = 0;
            // If the comment row is not found, idx ends at the child count and the extension is
            // appended at the end.
            for (; idx < scrollContent.getChildCount(); idx++) {
                View child = scrollContent.getChildAt(idx);
                if (child.getId() == R.id.newRequest2BaseCommentView) {
                    idx++;
                    break;
                }
            }

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View extension = inflater.inflate(R.layout.communication_new_request2_holiday_extension, scrollContent, false);
            scrollContent.addView(extension, idx);

            EditText type = (EditText) extension.findViewById(R.id.newRequest2HolidayExtensionType);
            HolidayType holidayType = request.getHolidayType();
            if (holidayType == null) {
                holidayType = HolidayType.PAID;
            }
            String typeText;
            switch (holidayType) {
                case PAID:
                    typeText = getActivity().getResources().getString(R.string.holidayPaid);
                    break;
                case UNPAID:
                    typeText = getActivity().getResources().getString(R.string.holidayUnpaid);
                    break;
                // Any holiday type other than PAID or UNPAID is shown as empty text.
                default:
                    typeText = "";
                    break;
            }
            type.setText(typeText);
        }
    }

    @Override
    public CommunicationRequestType getType() {
        return CommunicationRequestType.HOLIDAY;
    }

    @Override
    protected String getTitle() {
        return getActivity().getResources().getString(R.string.requestTypeHoliday);
    }

    @Override
    protected Supplier<Date> getDateSupplierForFrom() {
        // The from field's supplier returns the till date rather than the from date.
        return () -> getTillDate();
    }

    @Override
    protected Supplier<Date> getDateSupplierForTill() {
        // The till field's supplier returns the from date, mirroring getDateSupplierForFrom.
        return () -> getDate();
    }
}
