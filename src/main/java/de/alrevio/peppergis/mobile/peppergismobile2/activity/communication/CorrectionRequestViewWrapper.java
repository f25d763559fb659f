/*
 * Builds the correction-request form and turns its input into a stored correction request.
 * fillDataSpecific inserts the object, from-time, till-time and break extensions after the date
 * row. For a new request it wires pickers and the object spinner, and dateChanged refills that
 * spinner from the DAO for the chosen day. For an existing request it shows the stored values
 * read-only. The chosen object, the from and till minutes and the break list live in fields.
 * getCheckRequestErrorMessage validates those fields, and createRequestDo persists them together
 * with one break-time record per break.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.correction.DefaultCorrectionSpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.correction.HistoryAreaTourCorrectionObjectSpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.correction.TourCorrectionObjectSpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestBreakTimeDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.WidgetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ralsarix.util.datatypes.Tupel;

public class CorrectionRequestViewWrapper extends AbstractRequestViewWrapper<CorrectionCommunicationRequestDo> {

    /**
     * The object the correction refers to, set by the spinner listener. It is null while nothing
     * is picked or the default entry is selected, and validation rejects it then.
     */
    private AbstractCorrectionObjectDo correctionObject;
    private Spinner correctionObjectSpinner;

    /**
     * Minutes of the day, filled through the time pickers. addBreakTime reads tillTime back as
     * tillTime / 60 hours and tillTime % 60 minutes.
     */
    private Integer fromTime;
    private Integer tillTime;
    /**
     * True only when the form was built for a new request. It stops dateChanged from replacing the
     * read-only spinner of an existing request.
     */
    private boolean editable;
    /**
     * Breaks entered on this form, each as start and end minutes of the day. A break's position in
     * this list is also the index its delete button uses, and its table row sits one position
     * later because of the header row.
     */
    private List<Tupel<Integer, Integer>> breakTimes = new LinkedList<>();

    protected CorrectionRequestViewWrapper(final CommunicationActivity activity) {
        super(activity);
    }

    protected CorrectionRequestViewWrapper(final CommunicationActivity activity, final CorrectionCommunicationRequestDo request) {
        super(activity, request);
    }

    @Override
    protected int getBackgroundResourceId() {
        return getColorResourceId(CommunicationRequestType.CORRECTION);
    }

    @Override
    protected CorrectionCommunicationRequestDo createRequestDo(final Date date, final String content, final Dao dao) {
        final Long tourId;
        final String tourName;
        final String area;
        final String layer;
        final String deliveryRound;
        if (correctionObject instanceof TourCorrectionObjectDo) {
            final TourCorrectionObjectDo tcod = (TourCorrectionObjectDo) correctionObject;
            tourId = tcod.getTourId();
            tourName = tcod.getTourName();
            area = null;
            layer = null;
            deliveryRound = null;
        } else if (correctionObject instanceof HistoryAreaTourCorrectionObjectDo) {
            final HistoryAreaTourCorrectionObjectDo hatcod = (HistoryAreaTourCorrectionObjectDo) correctionObject;
            tourId = null;
            tourName = null;
            layer = hatcod.getLayer();
            area = hatcod.getArea();
            deliveryRound = hatcod.getDeliveryRound();
        } else {
            tourId = null;
            tourName = null;
            area = null;
            layer = null;
            deliveryRound = null;
        }

        final InternalStorageHandler ish = new InternalStorageHandler(getActivity());
        final CorrectionCommunicationRequestDo ccrd = new CorrectionCommunicationRequestDo(ish, date, content,
                CommunicationRequestStatus.OPEN, new Date(), null, null, null, null, Boolean.FALSE, fromTime, tillTime,
                tourId, tourName, area, layer, deliveryRound);
        // The request is saved before its breaks, because each break record is created with a
        // reference to ccrd.
        dao.saveOrUpdate(ccrd);
        breakTimes.forEach((tupel) -> {
           final CorrectionCommunicationRequestBreakTimeDo breakTime = new CorrectionCommunicationRequestBreakTimeDo(tupel.getElement1(), tupel.getElement2(), ccrd);
            dao.saveOrUpdate(breakTime);
        });
        // reload the break times of the request after they were saved
        ccrd.getCorrectionCommunicationRequestBreakTimes(dao);
        return ccrd;
    }

    @Override
    protected void fillDataSpecific() {
        final View view = getView();

        final EditText from = view.findViewById(R.id.newRequest2BaseFrom);
        from.setHint(R.string.date);

        final ViewGroup parent = view.findViewById(R.id.newRequest2BaseScrollContent);
        // If the date row is not found, the extensions are appended at the end of the scroll
        // content. Otherwise they go directly after it, in the order object, from, till, breaks.
        int extensionIdx = parent.getChildCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int id = child.getId();
            if (id == R.id.newRequest2BaseFromView) {
                extensionIdx = i + 1;
                break;
            }
        }
        final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View objectView = layoutInflater.inflate(R.layout.communication_new_request2_correction_object_choose_extension, parent, false);
        parent.addView(objectView, extensionIdx++);
        final View fromTimeView = layoutInflater.inflate(R.layout.communication_new_request2_correction_from_time_extension, parent, false);
        parent.addView(fromTimeView, extensionIdx++);
        final View tillTimeView = layoutInflater.inflate(R.layout.communication_new_request2_correction_till_time_extension, parent, false);
        parent.addView(tillTimeView, extensionIdx++);
        final View breakDurationView = layoutInflater.inflate(R.layout.communication_new_request2_correction_break_duration_extension, parent, false);
        parent.addView(breakDurationView, extensionIdx++);

        final EditText correctionFromTime = view.findViewById(R.id.newRequest2CorrectionExtensionFromTime);
        final View correctionFromTimeView = view.findViewById(R.id.newRequest2CorrectionExtensionFromTimeView);
        final EditText correctionTillTime = view.findViewById(R.id.newRequest2CorrectionExtensionTillTime);
        final View correctionTillTimeView = view.findViewById(R.id.newRequest2CorrectionExtensionTillTimeView);
        final View correctionBreakDuration = view.findViewById(R.id.newRequest2CorrectionExtensionAddBreak);

        correctionObjectSpinner = view.findViewById(R.id.newRequest2CorrectionExtensionObject);

        // With no key listener the time fields cannot be typed into; their values come only from
        // the click listeners below or from the stored request.
        correctionFromTime.setKeyListener(null);
        correctionTillTime.setKeyListener(null);

        final CorrectionCommunicationRequestDo request = getRequest();

        if (request == null) {
            editable = true;

            WidgetUtil.setOnClickListenerRecursive(correctionFromTimeView, new TimeEditListener(correctionFromTime) {
                @Override
                protected void setTimeInMinutes(Integer t) {
                    fromTime = t;
                }

                @Override
                protected Integer getShowMinutes() {
                    return fromTime;
                }
            });
            WidgetUtil.setOnClickListenerRecursive(correctionTillTimeView, new TimeEditListener(correctionTillTime) {
                @Override
                protected void setTimeInMinutes(Integer t) {
                    tillTime = t;

                }

                @Override
                protected Integer getShowMinutes() {
                    return tillTime;
                }
            });
            WidgetUtil.setOnClickListenerRecursive(correctionBreakDuration, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    addBreakTime();
                }
            });

            correctionObjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final Object o = parent.getAdapter().getItem(position);
                    if (o instanceof DefaultCorrectionSpinnerElement) {
                        correctionObject = null;
                    } else if (o instanceof TourCorrectionObjectSpinnerElement) {
                        final TourCorrectionObjectSpinnerElement e = (TourCorrectionObjectSpinnerElement) o;
                        correctionObject = e.getT();
                    } else if (o instanceof HistoryAreaTourCorrectionObjectSpinnerElement) {
                        final HistoryAreaTourCorrectionObjectSpinnerElement e = (HistoryAreaTourCorrectionObjectSpinnerElement) o;
                        correctionObject = e.getT();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    correctionObject = null;

                }
            });

        } else {
            editable = false;

            // The stored minute values are multiplied by 60 before formatting, the same scaling
            // the break rows use.
            correctionFromTime.setText(FormUtil.formatToHoursMinutes(request.getFromTime() * 60, true));
            correctionTillTime.setText(FormUtil.formatToHoursMinutes(request.getTillTime() * 60, true));

            // Existing requests cannot get new breaks, and loadBreakTimes adds their stored breaks
            // without delete buttons.
            correctionBreakDuration.setVisibility(View.GONE);
            loadBreakTimes();

            final String tourName = request.getTourName();
            if (tourName != null) {
                // ArrayAdapter shows each item's toString, so a one-element adapter holding this
                // object displays the stored tour as the only, fixed choice. When neither a tour
                // name nor an area is stored, the spinner gets no adapter here.
                final Object title = new Object() {
                    @Override
                    public String toString() {
                        return getActivity().getResources().getString(R.string.tour) + " " + tourName;
                    }
                };
                correctionObjectSpinner.setAdapter(new ArrayAdapter<Object>(getActivity(), R.layout.spinnerelement,
                        Collections.singletonList(title)));
                correctionObjectSpinner.setSelection(0);
            } else {
                final String area = request.getArea();
                if (area != null) {
                    final String layer = request.getLayer();
                    final String deliveryRound = request.getDeliveryRound();
                    final Object title = new Object() {
                        @Override
                        public String toString() {
                            return getActivity().getResources().getString(R.string.area) + " " + layer + " " + area
                                    + " " + deliveryRound;
                        }
                    };
                    correctionObjectSpinner.setAdapter(new ArrayAdapter<Object>(getActivity(), R.layout.spinnerelement,
                            Collections.singletonList(title)));
                    correctionObjectSpinner.setSelection(0);
                }

            }
        }

    }

    @Override
    protected void dateChanged(final Date date) {
        super.dateChanged(date);
        if (editable) {
            final List<Object> values;
            if (date == null) {
                // With no date there is nothing to choose, and the spinner is emptied. Even the
                // default entry is left out.
                values = (List) Collections.emptyList();
            } else {
                final List<TourCorrectionObjectDo> tourCorrectionObjects;
                final List<HistoryAreaTourCorrectionObjectDo> historyTourCorrectionObjects;
                // The DAO is released in the finally block, so it is freed even when a fetch
                // throws.
                final CommunicationDao dao = CommunicationDaoImpl.newInstance(getActivity(), true);
                try {
                    tourCorrectionObjects = dao.fetchTourCorrectionObjectsForDay(date);
                    historyTourCorrectionObjects = dao.fetchHistoryTourCorrectionObjectsForDay(date);
                } finally {
                    dao.release();
                }
                // The list is sized for both result lists plus one, because the default entry is
                // always placed first. Tour objects follow it, then history area objects.
                values = new ArrayList<Object>(tourCorrectionObjects.size() + historyTourCorrectionObjects.size() + 1);
                values.add(new DefaultCorrectionSpinnerElement());
                tourCorrectionObjects.forEach((tcod) -> {
                    values.add(new TourCorrectionObjectSpinnerElement(tcod, getActivity().getResources()));
                });
                historyTourCorrectionObjects.forEach((hatcod) -> {
                    values.add(new HistoryAreaTourCorrectionObjectSpinnerElement(hatcod, getActivity().getResources()));
                });
            }

            final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getActivity(), R.layout.spinnerelement, values);
            correctionObjectSpinner.setAdapter(adapter);
        }
    }

    /**
     * Runs two chained time pickers: first the start, then the end. Only a completed pair is
     * appended to breakTimes and shown as a table row. Cancelling either dialog adds nothing.
     */
    private void addBreakTime() {
        final int initHour;
        final int initMinute;
        // The start picker opens at the correction's till time if one was chosen, else at 00:00.
        if (tillTime == null) {
            initHour = 0;
            initMinute = 0;
        } else {
            initHour = tillTime / 60;
            initMinute = tillTime % 60;
        }

        // One pair is shared by both listeners: the start listener fills element 1 and the end
        // listener fills element 2.
        final Tupel<Integer, Integer> result = new Tupel<>();

        final TimePickerDialog.OnTimeSetListener endOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                final int startTimeMinutes = result.getElement1();
                final int endTimeMinutes = hourOfDay * 60 + minute;
                // An end at or before the start reopens the end picker at the rejected time. For
                // example, start 12:30 gives 750; end 12:15 gives 735, which is not after 750, so
                // the picker reopens. End 13:00 gives 780, and the break (750, 780) is stored.
                if (startTimeMinutes >= endTimeMinutes) {
                    new TimePickerDialog(getActivity(), this, hourOfDay, minute, true).show();
                } else {
                    result.setElement2(endTimeMinutes);
                    breakTimes.add(result);
                    addLastBreakTimeToTable();
                }
            }
        };
        final TimePickerDialog.OnTimeSetListener startOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                result.setElement1(hourOfDay * 60 + minute);
                // The end picker starts at the chosen start time.
                new TimePickerDialog(getActivity(), endOnTimeSetListener, hourOfDay, minute, true).show();
            }
        };
        new TimePickerDialog(getActivity(), startOnTimeSetListener, initHour, initMinute, true).show();
    }

    private void loadBreakTimes() {
        final CorrectionCommunicationRequestDo request = getRequest();
        // Only used for an existing request, so getRequest is not null here. Rows get a null
        // delete index, so stored breaks cannot be removed.
        request.getCorrectionCommunicationRequestBreakTimes(null).forEach((ccrbtd) -> {
           addBreakTimeToTable(ccrbtd.getFromTime(), ccrbtd.getTillTime(), null);
        });
    }

    private void addLastBreakTimeToTable() {
        // Called right after an add, so the last list element is the new break, and its list index
        // becomes the row's delete index.
        final int breakTimeIdx = breakTimes.size() - 1;
        final Tupel<Integer, Integer> breakTimeTupel = breakTimes.get(breakTimeIdx);
        addBreakTimeToTable(breakTimeTupel.getElement1(), breakTimeTupel.getElement2(), breakTimeIdx);
    }

    private void addBreakTimeToTable(int startMinutes, int endMinutes, Integer deleteIndex) {
        final TableLayout table = (TableLayout) getView().findViewById(R.id.newRequest2CorrectionExtensionBreakDurationTable);
        // The row is inflated without a parent and then appended to the end of the table, after
        // the header row and all earlier breaks.
        final TableRow row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.communication_new_request2_correction_break_duration_extension_break_row, null);

        final TextView startTimeField = row.findViewById(R.id.breakStartTime);
        startTimeField.setText(FormUtil.formatToHoursMinutes(startMinutes * 60, true));

        final TextView endTimeField = row.findViewById(R.id.breakEndTime);
        endTimeField.setText(FormUtil.formatToHoursMinutes(endMinutes * 60, true));

        final View deleteView = row.findViewById(R.id.breakDelete);
        if (deleteIndex == null) {
            // INVISIBLE rather than GONE keeps the delete cell's space, so columns of read-only
            // rows stay aligned.
            deleteView.setVisibility(View.INVISIBLE);
        } else {
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteBreakTime(deleteIndex);
                }
            });
        }

        table.addView(row);
    }

    private void deleteBreakTime(final int deleteIdx) {
        // deleteIdx is an int, so this calls remove by position, not remove by value.
        breakTimes.remove(deleteIdx);
        final TableLayout table = (TableLayout) getView().findViewById(R.id.newRequest2CorrectionExtensionBreakDurationTable);
        table.removeViewAt(deleteIdx + 1 /* header row */);
        // Each later row's listener still holds its old index, which is now one too high. For
        // example, with breaks a, b, c, deleting index 0 leaves b and c; rows 1 and 2 are rebound
        // to indexes 0 and 1.
        for (int i = deleteIdx + 1 /* header row */; i < table.getChildCount(); i++) { // rebuild listeners from there
            final TableRow currentRow = (TableRow) table.getChildAt(i);
            final View deleteButton = currentRow.findViewById(R.id.breakDelete);
            int adjustedIndex = i - 1 /* header row */;
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteBreakTime(adjustedIndex);
                }
            });
        }
    }

    @Override
    public CommunicationRequestType getType() {
        return CommunicationRequestType.CORRECTION;
    }

    @Override
    protected String[] getCheckRequestErrorMessage(final Date date, final String content) {
        String fromTimeMissingError = null;
        if (date == null || fromTime == null || tillTime == null) {
            fromTimeMissingError = getActivity().getResources().getString(R.string.newRequestErrorCorrectionNoTimes);
        } else if (fromTime > tillTime) {
            fromTimeMissingError = getActivity().getResources().getString(R.string.newRequestErrorTillBeforeFromTime);
        }
        final String correctionObjectMissingError;
        if (correctionObject == null) {
            correctionObjectMissingError = getActivity().getResources().getString(R.string.newRequestErrorCorrectionNoObject);
        } else {
            correctionObjectMissingError = null;
        }
        final String[] result;
        int loc = 0;
        // The array holds exactly one slot per non-null message, and loc moves the object message
        // to index 0 when there is no time error.
        final int length = (fromTimeMissingError == null ? 0 : 1) + (correctionObjectMissingError == null ? 0 : 1);
        if (length == 0) {
            result = null;
        } else {
            result = new String[length];
            if (fromTimeMissingError != null) {
                result[0] = fromTimeMissingError;
                ++loc;
            }
            if (correctionObjectMissingError != null) {
                result[loc] = correctionObjectMissingError;
            }

        }
        return result;
    }

    @Override
    protected String getTitle() {
        return getActivity().getResources().getString(R.string.requestTypeCorrection);
    }

    @Override
    protected void expandLabelMap(final Map<Integer, Tupel<Integer, Boolean>> map) {
        // Every entry here maps a view id to a label string and true. The date row is relabelled,
        // as its hint is in fillDataSpecific.
        map.put(R.id.newRequest2BaseFromView, new Tupel<>(R.string.date, true));
        map.put(R.id.newRequest2CorrectionExtensionObjectView, new Tupel<>(R.string.tour, true));
        map.put(R.id.newRequest2CorrectionExtensionFromTimeView, new Tupel<>(R.string.from, true));
        map.put(R.id.newRequest2CorrectionExtensionTillTimeView, new Tupel<>(R.string.till, true));
    }
}
