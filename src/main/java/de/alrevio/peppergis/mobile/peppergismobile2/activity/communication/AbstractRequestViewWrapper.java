/*
 * Builds and drives the screen for one communication request, either a new one the user fills in
 * or a stored one shown read-only. Static factories pick the concrete subclass from a request type
 * or from the class of a stored request, and map types to colour and border resources. After
 * setView, fillData populates the shared base layout, hands off to the subclass's
 * fillDataSpecific, then inserts labels above visible rows. For a new request the from date and
 * comment are held in fields; pressing send validates them through the subclass, builds the domain
 * object, saves it and notifies listeners.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DiseaseCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.EquipmentCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HolidayCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.RemainFetchingCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.CommunicationRequest;
import de.alrevio.peppergis.mobile.peppergismobile2.event.GlobalEvent;
import de.alrevio.peppergis.mobile.peppergismobile2.event.GlobalEventHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.WidgetUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

public abstract class AbstractRequestViewWrapper<T extends CommunicationRequest> {

    private CommunicationActivity activity;
    private View view;
    /**
     * Null for a new request; otherwise the stored request, shown read-only. Set only by the
     * constructor.
     */
    private T request;
    /**
     * From date and comment of a new request. They outlive the view, so a repeated fillData
     * restores what was already entered.
     */
    private Date date;
    private String comment;

    protected AbstractRequestViewWrapper(CommunicationActivity activity, T request) {
        this(activity);
        this.request = request;
    }

    protected AbstractRequestViewWrapper(CommunicationActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns a blank wrapper for a new request of the given type. A type without a case throws; a
     * null type already fails in the switch with a NullPointerException.
     */
    public static AbstractRequestViewWrapper<?> createRequestView(CommunicationActivity activity, CommunicationRequestType type) {
        switch (type) {
            case HOLIDAY:
                return new HolidayRequestViewWrapper(activity);
            case DISEASE:
                return new DiseaseRequestViewWrapper(activity);
            case CORRECTION:
                return new CorrectionRequestViewWrapper(activity);
            case EQUIPMENT:
                return new EquipmentRequestViewWrapper(activity);
            case REMAIN_FETCHING:
                return new RemainFetchingRequestViewWrapper(activity);
        }

        throw new RuntimeException();
    }

    /**
     * Colour resource per type; types without a case throw.
     */
    public static int getColorResourceId(CommunicationRequestType type) {
        switch (type) {
            case HOLIDAY:
                return R.color.orange;
            case DISEASE:
                return R.color.lightBlue;
            case CORRECTION:
                return R.color.darkRed;
            case EQUIPMENT:
                return R.color.purple;
            case REMAIN_FETCHING:
                return R.color.darkGreen;
            default:
        }

        throw new RuntimeException();
    }

    /**
     * Rounded border drawable per type, with the same cases and failure as getColorResourceId.
     */
    public static int getButtonColorResourceId(CommunicationRequestType type) {
        switch (type) {
            case HOLIDAY:
                return R.drawable.orange_rounded_corner_border;
            case DISEASE:
                return R.drawable.light_blue_rounded_corner_border;
            case CORRECTION:
                return R.drawable.dark_red_rounded_corner_border;
            case EQUIPMENT:
                return R.drawable.purple_rounded_corner_border;
            case REMAIN_FETCHING:
                return R.drawable.dark_green_rounded_corner_border;
            default:
        }

        throw new RuntimeException();
    }

    /**
     * Picks the wrapper from the runtime class of a stored request. The cast to
     * AbstractRequestViewWrapper<S> is unchecked; it holds because each branch wraps the same
     * object it tested. Any other class throws.
     */
    public static <S extends CommunicationRequest> AbstractRequestViewWrapper<S> createRequestView(CommunicationActivity activity, S communicationRequest) {
        if (communicationRequest instanceof HolidayCommunicationRequestDo) {
            return (AbstractRequestViewWrapper<S>) new HolidayRequestViewWrapper(activity, (HolidayCommunicationRequestDo) communicationRequest);
        } else if (communicationRequest instanceof DiseaseCommunicationRequestDo) {
            return (AbstractRequestViewWrapper<S>) new DiseaseRequestViewWrapper(activity, (DiseaseCommunicationRequestDo) communicationRequest);
        } else if (communicationRequest instanceof CorrectionCommunicationRequestDo) {
            return (AbstractRequestViewWrapper<S>) new CorrectionRequestViewWrapper(activity, (CorrectionCommunicationRequestDo) communicationRequest);
        } else if (communicationRequest instanceof EquipmentCommunicationRequestDo) {
            return (AbstractRequestViewWrapper<S>) new EquipmentRequestViewWrapper(activity, (EquipmentCommunicationRequestDo) communicationRequest);
        } else if (communicationRequest instanceof RemainFetchingCommunicationRequestDo) {
            return (AbstractRequestViewWrapper<S>) new RemainFetchingRequestViewWrapper(activity, (RemainFetchingCommunicationRequestDo) communicationRequest);
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Acts only when validation passes. The dao is released in finally even if saving throws; the
     * exception then propagates, so neither the change event nor the confirmation follows a failed
     * save.
     */
    private void saveRequest() {
        if (checkRequestData()) {
            CommunicationDao dao = null;
            try {
                dao = CommunicationDaoImpl.newInstance(activity, false);
                // nullToEmpty gives the subclass an empty string, not null, when the comment was
                // never edited.
                dao.saveOrUpdate((AbstractDo) createRequestDo(date, StringUtil.nullToEmpty(comment), dao));
            } finally {
                if (dao != null) {
                    dao.release();
                }
            }
            // Listeners learn of the change only after the save, with this wrapper as source.
            GlobalEventHandler.fireRequestsChanged(new GlobalEvent(this));
            activity.showNewRequestConfirmation(getType());
        }
    }

    public final Integer getScrollViewId() {
        return R.id.newRequest2BaseScroll;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * setView must have been called first; every lookup below reads from that view.
     */
    public final void fillData() {
        TextView textView = view.findViewById(R.id.newRequest2BaseTitle);
        textView.setText(getTitle());

        // Each request type supplies its own background through the subclass.
        view.findViewById(R.id.newRequest2BaseScroll).setBackgroundResource(getBackgroundResourceId());

        EditText dateValue = view.findViewById(R.id.newRequest2BaseDate);
        View dateView = view.findViewById(R.id.newRequest2BaseDateView);

        EditText fromValue = view.findViewById(R.id.newRequest2BaseFrom);
        View fromView = view.findViewById(R.id.newRequest2BaseFromView);

        EditText commentValue = view.findViewById(R.id.newRequest2BaseComment);
        WebView commentWebView = view.findViewById(R.id.newRequest2BaseCommentWeb);

        EditText responseDateValue = view.findViewById(R.id.newRequest2BaseResponseDate);
        View responseDateView = view.findViewById(R.id.newRequest2BaseResponseDateView);

        EditText responseUserNameValue = view.findViewById(R.id.newRequest2BaseResponseUserName);
        View responseUserNameView = view.findViewById(R.id.newRequest2BaseResponseUserNameView);

        WebView responseCommentValue = view.findViewById(R.id.newRequest2BaseResponseComment);
        View responseCommentView = view.findViewById(R.id.newRequest2BaseResponseCommentView);

        View sendRequestView = view.findViewById(R.id.newRequest2BaseSendRequest);

        // Both date fields can't be typed into; dates come only from pickers.
        fromValue.setKeyListener(null);
        dateValue.setKeyListener(null);

        // NEVER hides the from row in both modes; VIEW_ONLY hides it only for a new request, so it
        // appears just for a stored one; ALWAYS keeps it.
        DateShowType dateShowType = needsDate();
        if (dateShowType == DateShowType.NEVER) {
            fromValue.setVisibility(View.GONE);
            fromView.setVisibility(View.GONE);
        }

        // New request: creation and response rows, which only a stored request fills, are hidden
        // and the inputs are made editable.
        if (request == null) {
            if (dateShowType == DateShowType.VIEW_ONLY) {
                fromValue.setVisibility(View.GONE);
                fromView.setVisibility(View.GONE);
            }
            dateView.setVisibility(View.GONE);
            dateValue.setVisibility(View.GONE);

            responseDateView.setVisibility(View.GONE);
            responseDateValue.setVisibility(View.GONE);

            responseUserNameValue.setVisibility(View.GONE);
            responseUserNameView.setVisibility(View.GONE);

            responseCommentValue.setVisibility(View.GONE);
            responseCommentView.setVisibility(View.GONE);

            commentWebView.setVisibility(View.GONE);

            // Restores a from date chosen before the view was filled again.
            if (date != null) {
                fromValue.setText(FormUtil.formatDate(date));
            }

            // Picking a from date stores it in the outer field, then calls the dateChanged hook so
            // subclasses can react.
            WidgetUtil.setOnClickListenerRecursive(fromView, new DateEditListener(fromValue, getDateSupplierForFrom()) {

                @Override
                protected void setDate(Date date) {
                    AbstractRequestViewWrapper.this.date = date;
                    dateChanged(date);
                }

                @Override
                protected Date getShowDate() {
                    return getDateShowDate();
                }
            });

            if (comment != null) {
                commentValue.setText(comment);
            }
            // Keeps the comment field current on every edit, so saveRequest and a later fillData
            // see the latest text.
            commentValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    comment = s.toString();
                }
            });

            // Sending goes through saveRequest, which validates before anything is stored.
            WidgetUtil.setOnClickListenerRecursive(sendRequestView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveRequest();
                }
            });
        } else {
            // Stored request: no sending; fields show saved values, and response data where
            // present.
            sendRequestView.setVisibility(View.GONE);

            dateValue.setText(FormUtil.formatDate(request.getRequestDate()));

            Date responseDate = request.getResponseDate();
            if (responseDate != null) {
                responseDateValue.setText(FormUtil.formatDate(responseDate));
            }
            String responseUserName = request.getResponseUserName();
            if (responseUserName != null) {
                responseUserNameValue.setText(responseUserName);
            }
            String responseComment = request.getResponseComment();
            if (responseComment != null) {
                // HTML is rendered with JavaScript turned off and empty base and history URLs.
                responseCommentValue.getSettings().setJavaScriptEnabled(false);
                responseCommentValue.loadDataWithBaseURL(
                        "",
                        responseComment,
                        "text/html",
                        "UTF-8",
                        ""
                );
            }

            fromValue.setText(FormUtil.formatDate(request.getDate()));

            // HTML comments go to the WebView; plain ones appear in a disabled EditText that shows
            // the text but can't be changed.
            if (request.getIsCommentHtml()) {
                commentValue.setVisibility(View.GONE);

                commentWebView.getSettings().setJavaScriptEnabled(false);
                commentWebView.loadDataWithBaseURL(
                        "",
                        request.getComment(),
                        "text/html",
                        "UTF-8",
                        ""
                );
            } else {
                commentWebView.setVisibility(View.GONE);
                commentValue.setText(request.getComment());
                commentValue.setEnabled(false);
            }
        }

        // Back returns to the request list in both modes.
        WidgetUtil.setOnClickListenerRecursive(view.findViewById(R.id.newRequest2BaseOverviewBack), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showRequests();
            }
        });

        // Errors in the subclass part are logged and swallowed, so the base form still gets its
        // labels.
        try {
            fillDataSpecific();
        } catch (Exception e) {
            Logger.error(AbstractRequestViewWrapper.class, e.getMessage(), e);
        }

        // Runs last so rows inserted and visibility changed by fillDataSpecific are taken into
        // account.
        setLabels();
    }

    /**
     * Maps a row's view id to its label string id and a flag for whether to label it. Subclasses
     * add their rows in expandLabelMap; putting a key that already exists replaces the base entry.
     */
    private Map<Integer, Tupel<Integer, Boolean>> getLabelMap() {
        Map<Integer, Tupel<Integer, Boolean>> labelMap = new HashMap<>();
        labelMap.put(R.id.newRequest2BaseFromView, new Tupel<>(R.string.from, true));
        labelMap.put(R.id.newRequest2BaseCommentView, new Tupel<>(R.string.comment, true));
        labelMap.put(R.id.newRequest2BaseResponseDateView, new Tupel<>(R.string.responseDate, true));
        labelMap.put(R.id.newRequest2BaseResponseCommentView, new Tupel<>(R.string.responseComment, true));
        labelMap.put(R.id.newRequest2BaseResponseUserNameView, new Tupel<>(R.string.responseUserName, true));
        labelMap.put(R.id.newRequest2BaseDateView, new Tupel<>(R.string.creationDate, true));
        expandLabelMap(labelMap);

        return labelMap;
    }

    private void setLabels() {
        View v = getView();
        ViewGroup viewGroup = v.findViewById(R.id.newRequest2BaseScrollContent);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Map<Integer, Tupel<Integer, Boolean>> viewIdMap = getLabelMap();

        // getChildCount() is re-read on each pass because labels are inserted while iterating.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            Tupel<Integer, Boolean> idTupel = viewIdMap.get(view.getId());


            if (idTupel != null && idTupel.getElement2()) {
                Integer labelResourceId = idTupel.getElement1();
                // Only visible rows get a label, so rows hidden by fillData or fillDataSpecific
                // stay unlabelled.
                if (labelResourceId != null && view.getVisibility() == View.VISIBLE) {
                    View item = inflater.inflate(R.layout.communication_new_request2_label, viewGroup, false);
                    TextView itemTextView = item.findViewById(R.id.newRequest2Label);
                    itemTextView.setText(labelResourceId.intValue());
                    // The label is inserted at i, pushing the row to i+1; the post-increment plus
                    // the loop's own increment then step past that row. Example: a row at index 3
                    // gets its label at 3, moves to 4, and the loop continues at 5.
                    viewGroup.addView(itemTextView, i++);
                }
            }
        }
    }

    protected abstract void expandLabelMap(Map<Integer, Tupel<Integer, Boolean>> labelMap);

    /**
     * Default: the from row shows for both new and stored requests.
     */
    protected DateShowType needsDate() {
        return DateShowType.ALWAYS;
    }

    /**
     * Date the from picker opens on; subclasses may supply a fallback when it is null.
     */
    protected Date getDateShowDate() {
        return date;
    }

    protected Date getDate() {
        return date;
    }

    private boolean checkRequestData() {
        // Validation receives the same non-null comment that saveRequest later passes on.
        String[] error = getCheckRequestErrorMessage(date, StringUtil.nullToEmpty(comment));
        // Null or an empty array means valid. Otherwise all messages are shown in one short toast,
        // one per line, and saving is skipped.
        if (error != null && error.length != 0) {
            Toast t = Toast.makeText(activity, StringUtil.implode(error, "\n"), Toast.LENGTH_SHORT);
            t.show();
            return false;
        }
        return true;
    }

    protected abstract String[] getCheckRequestErrorMessage(Date date, String comment);

    public final int getLayoutId() {
        return R.layout.communication_new_request2_base;
    }

    protected abstract int getBackgroundResourceId();

    protected CommunicationActivity getActivity() {
        return activity;
    }

    protected View getView() {
        return view;
    }

    public abstract CommunicationRequestType getType();

    /**
     * Drops null entries and returns null when none remain, which checkRequestData treats as
     * valid. Example: ("a", null, "b") gives ["a", "b"]; (null, null) or no arguments give null.
     */
    protected String[] createErrorArray(String... errors) {
        int count = 0;
        for (String error : errors) {
            if (error != null) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        String[] error = new String[count];
        int i = 0;
        for (String str : errors) {
            if (str != null) {
                error[i++] = str;
            }
        }

        return error;
    }

    protected abstract void fillDataSpecific();

    protected T getRequest() {
        return request;
    }

    protected abstract T createRequestDo(Date date, String comment, Dao dao);

    protected abstract String getTitle();

    /**
     * Empty by default; subclasses may override it.
     */
    public void onDestroy() {}

    /**
     * Null leaves the from picker unrestricted; a non-null supplier limits it to the year of the
     * date it returns.
     */
    protected Supplier<Date> getDateSupplierForFrom() {
        return null;
    }

    /**
     * Hook run after the user picks a new from date; does nothing by default.
     */
    protected void dateChanged(Date date) {}

    /**
     * Controls the from row: ALWAYS shows it, NEVER hides it, VIEW_ONLY shows it only for a stored
     * request.
     */
    protected enum DateShowType {
        ALWAYS,
        NEVER,
        VIEW_ONLY
    }

    /**
     * Opens a date picker for one field. Subclasses decide where the chosen date is stored and
     * which date the picker starts on; otherDate, when given, bounds the picker to that date's
     * year.
     */
    protected abstract class DateEditListener implements View.OnClickListener {

        private EditText editText;
        private Supplier<Date> otherDate;

        public DateEditListener(EditText editText, Supplier<Date> otherDate) {
            this.editText = editText;
            this.otherDate = otherDate;
        }

        @Override
        public void onClick(View v) {
            onEdit();
        }

        private void onEdit() {
            selecteDate(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // The picker's month is zero-based like Calendar's, so it passes through
                    // unchanged; the result is local midnight of the chosen day.
                    Date date = (new GregorianCalendar(year, monthOfYear, dayOfMonth)).getTime();
                    setDate(date);
                    editText.setText(date == null ? "" : FormUtil.formatDate(date));
                }
            }, getShowDate());
        }

        private void selecteDate(DatePickerDialog.OnDateSetListener listener, Date date) {
            // Opens on the given date, or on today when it is null.
            Calendar calendar = Calendar.getInstance();
            if (date != null) {
                calendar.setTime(date);
            }
            DatePickerDialog dialog = new DatePickerDialog(activity, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            // restrict the selectable range to the year of the other date
            if (otherDate != null) {
                Date other = otherDate.get();
                if (other != null) {
                    // The bounds run from 1 January to 31 December of the other date's year; for
                    // example, if the other date lies in March, only days of that same year can be
                    // picked.
                    int year = TimeUtil.get(other, Calendar.YEAR);

                    DatePicker datePicker = dialog.getDatePicker();
                    datePicker.setMinDate(new GregorianCalendar(year, Calendar.JANUARY, 1).getTimeInMillis());
                    datePicker.setMaxDate(new GregorianCalendar(year, Calendar.DECEMBER, 31).getTimeInMillis());
                }
            }

            dialog.show();
        }

        protected abstract void setDate(Date date);

        protected abstract Date getShowDate();
    }

    /**
     * Opens a 24-hour time picker. Times are exchanged as minutes since midnight through
     * getShowMinutes and setTimeInMinutes.
     */
    protected abstract class TimeEditListener implements View.OnClickListener {

        private EditText editText;

        public TimeEditListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onClick(View v) {
            onEdit();
        }

        private void onEdit() {
            selectTime(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Example: 14:30 gives 14 * 60 + 30 = 870 minutes; the formatter is passed 870
                    // * 60 = 52200.
                    Integer time = Integer.valueOf(hourOfDay) * 60 + minute;
                    setTimeInMinutes(time);
                    editText.setText(FormUtil.formatToHoursMinutes(time * 60, true));
                }
            }, getShowMinutes());
        }

        private void selectTime(TimePickerDialog.OnTimeSetListener listener, Integer timeInMinutes) {
            // A null time starts the picker at 00:00; otherwise the minutes are split into hours
            // and minutes, e.g. 870 gives 14 and 30.
            TimePickerDialog dialog = new TimePickerDialog(
                    activity, listener, (timeInMinutes == null ? 0 : timeInMinutes) / 60, (timeInMinutes == null ? 0 : timeInMinutes) % 60, true
            );
            dialog.show();
        }

        protected abstract Integer getShowMinutes();

        protected abstract void setTimeInMinutes(Integer timeInStartMinutes);
    }

    /**
     * Null by default; subclasses may override it.
     */
    public Integer getMarginAdjustFactor() {
        return null;
    }
}
