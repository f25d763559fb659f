/*
 * Builds the form for an equipment (loan object) request on top of the shared request view
 * wrapper, and checks and creates that request. fillDataSpecific inserts pickup, loan object,
 * amount and address rows after the date row. For a new request it wires up the spinner and the
 * pickup checkbox; for an existing request it shows the stored values read-only, looking up the
 * loan object's name and the user's deliverer location. The view fields, loanObjects and
 * loanObjectId are shared state: loadLoanObjects and the spinner listener set loanObjectId, and
 * setAmountLimits clamps and filters the amount. createRequestDo and getCheckRequestErrorMessage
 * then read these fields.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.equipment.LoanObjectSpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.EquipmentCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.LoanObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.Parcel;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PrimitiveUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.ralsarix.util.datatypes.Tupel;

public class EquipmentRequestViewWrapper extends AbstractRequestViewWrapper<EquipmentCommunicationRequestDo> {

    private Spinner loanObjectSpinner;
    private EditText amount;
    private CheckBox pickup;
    /**
     * External id of the loan object chosen in the spinner, or null when the selection is not a
     * LoanObjectSpinnerElement or nothing is selected.
     */
    private Long loanObjectId;
    /**
     * All loan objects ordered by name, loaded on the first getAlreadyRequestedCount call and
     * cached; toggling pickup filters this cached list rather than fetching it again.
     */
    private List<LoanObjectDo> loanObjects;

    /**
     * True when the form belongs to a new request, false when it shows an existing one.
     */
    private boolean editable;

    protected EquipmentRequestViewWrapper(CommunicationActivity activity, EquipmentCommunicationRequestDo request) {
        super(activity, request);
    }

    protected EquipmentRequestViewWrapper(CommunicationActivity activity) {
        super(activity);
    }

    @Override
    protected int getBackgroundResourceId() {
        return getColorResourceId(CommunicationRequestType.EQUIPMENT);
    }

    @Override
    protected EquipmentCommunicationRequestDo createRequestDo(Date date, String comment, Dao dao) {
        Date now = new Date();
        // The date argument is not used; the request date and the creation date are both the
        // current time. Integer.valueOf throws NumberFormatException if the amount text is not a
        // whole number.
        return new EquipmentCommunicationRequestDo(new InternalStorageHandler(getActivity()), now, comment, CommunicationRequestStatus.OPEN, now, null, null, null, null, false, loanObjectId, Integer.valueOf(amount.getText().toString()), pickup.isChecked());
    }

    @Override
    protected void fillDataSpecific() {
        View view = getView();
        ViewGroup scrollContent = (ViewGroup) view.findViewById(R.id.newRequest2BaseScrollContent);
        // the equipment extensions are inserted directly after the date row
        int idx = 0;
        // If no date row is found, idx ends at the child count and the four rows are appended at
        // the end. For example, with the date row at index 2, the rows go to indexes 3, 4, 5 and 6
        // in the order inflated.
        for (; idx < scrollContent.getChildCount(); idx++) {
            View child = scrollContent.getChildAt(idx);
            if (child.getId() == R.id.newRequest2BaseFromView) {
                idx++;
                break;
            }
        }
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pickUpView = inflater.inflate(R.layout.communication_new_request2_equipment_pickup_extension, scrollContent, false);
        scrollContent.addView(pickUpView, idx++);

        View equipmentPickerView = inflater.inflate(R.layout.communication_new_request2_equipment_choose_extension, scrollContent, false);
        scrollContent.addView(equipmentPickerView, idx++);

        View amountView = inflater.inflate(R.layout.communication_new_request2_equipment_amount_extension, scrollContent, false);
        scrollContent.addView(amountView, idx++);

        View addressView = inflater.inflate(R.layout.communication_new_request2_equipment_address_choose_extension, scrollContent, false);
        scrollContent.addView(addressView, idx++);

        // These lookups search the whole view, which works because the extension rows were just
        // added to its hierarchy.
        loanObjectSpinner = (Spinner) view.findViewById(R.id.newRequest2EquipmentChooseExtensionObject);
        amount = (EditText) view.findViewById(R.id.newRequest2EquipmentAmountExtensionObject);
        TextView address = (TextView) view.findViewById(R.id.newRequest2EquipmentAddressChooseExtensionObject);
        pickup = (CheckBox) view.findViewById(R.id.newRequest2EquipmentPickupExtensionObject);

        EquipmentCommunicationRequestDo request = getRequest();
        // Defaults set before branching; a new request starts with amount 1 and pickup unchecked.
        amount.setText("1");
        pickup.setChecked(false);
        if (request == null) {
            editable = true;
            // On each selection, loanObjectId is refreshed and the amount is clamped again. The
            // counts depend on the checkbox, so pickup requests only limit the amount while pickup
            // is checked.
            loanObjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view1, int i, long l) {
                    Object selectedItem = adapterView.getAdapter().getItem(i);
                    if (selectedItem instanceof LoanObjectSpinnerElement) {
                        loanObjectId = ((LoanObjectSpinnerElement)selectedItem).getT().getExternalId();
                    } else {
                        loanObjectId = null;
                    }
                    Map<Long, Integer> alreadyRequestedCounts = getAlreadyRequestedCount(pickup.isChecked());
                    setAmountLimits(alreadyRequestedCounts);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    loanObjectId = null;
                }
            });
            // The checkbox is unchecked before its listener is attached, so this call does not
            // trigger a reload.
            pickup.setChecked(false);
            pickup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checking pickup rebuilds the spinner with only loan objects that still have
                    // free units; unchecking shows all of them again.
                    loadLoanObjects(b);
                }
            });
            loadLoanObjects(false);
            // The address row is only shown for existing requests.
            addressView.setVisibility(View.GONE);
        } else {
            editable = false;
            Integer requestAmount = request.getAmount();
            // A stored null amount is displayed as 1.
            amount.setText(Integer.toString(requestAmount == null ? 1 : requestAmount));
            amount.setEnabled(false);
            CommunicationDao communicationDao = null;
            MainDao mainDao = null;
            final LoanObjectDo fLoanObject;
            try {
                if (request.getLoanObjectId() != null) {
                    // The DAO is only opened when the request names a loan object; the finally
                    // block releases it even if the lookup throws.
                    communicationDao = CommunicationDaoImpl.newInstance(getActivity(), true);
                    fLoanObject = communicationDao.getLoanObjectByExternalId(request.getLoanObjectId());
                } else {
                    fLoanObject = null;
                }
            }
            finally {
                if (communicationDao != null) {
                    communicationDao.release();
                }
                communicationDao = null;
            }
            // Single spinner item whose toString yields the loan object's name, or an empty string
            // if there is none. ArrayAdapter displays each item's toString, so the
            // disabled-looking spinner shows just that name.
            Object o = new Object() {
                @Override
                public String toString() {
                    return fLoanObject == null ? "" : fLoanObject.getName();
                }
            };
            loanObjectSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinnerelement, Collections.singletonList(o)));

            Parcel parcel;
            try {
                mainDao = MainDaoImpl.newInstance(getActivity(), true);
                // The address row shows the deliverer location from the stored user record, not a
                // value taken from the request.
                parcel = mainDao.getUserDo().getDelivererLocation();
            }
            finally {
                if (mainDao != null) {
                    mainDao.release();
                }
                mainDao = null;
            }

            address.setText(Parcel.getParcelText(parcel));
            // A null pickup flag is shown unchecked.
            pickup.setChecked(PrimitiveUtil.nullToFalse(request.getPickup()));
            pickup.setEnabled(false);
        }
    }

    /**
     * Rebuilds the spinner, optionally keeping only objects with free units, then re-reads the
     * selection and clamps the amount. For example, an object with amount 5 and 5 units already in
     * pickup requests gives 5 - 5 = 0 and is dropped. An object with a null amount counts as 0 and
     * is always dropped in this mode.
     */
    private void loadLoanObjects(boolean showFreeLoanObjectsOnly) {
        Map<Long, Integer> alreadyRequestedCounts = getAlreadyRequestedCount(showFreeLoanObjectsOnly);

        List<LoanObjectDo> objects = loanObjects;
        if (showFreeLoanObjectsOnly) {
            objects = objects.stream()
                    .filter(loanObjectDo -> {
                        Integer alreadyRequestedCount = alreadyRequestedCounts.get(loanObjectDo.getExternalId());
                        if (alreadyRequestedCount == null) {
                            alreadyRequestedCount = 0;
                        }
                        return PrimitiveUtil.nullToZero(loanObjectDo.getAmount()) - alreadyRequestedCount > 0;
                    })
                    .collect(Collectors.toList());
        }

        List<LoanObjectSpinnerElement> wrappedObjects = new ArrayList<>(objects.size());
        for (LoanObjectDo lo : objects) {
            wrappedObjects.add(new LoanObjectSpinnerElement(lo, getActivity().getResources()));
        }
        ArrayAdapter<LoanObjectSpinnerElement> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinnerelement, wrappedObjects);
        loanObjectSpinner.setAdapter(adapter);

        // After setAdapter, the selection the spinner reports is read back; an empty list gives
        // null, which leaves loanObjectId null.
        loanObjectId = null;
        Object selectedItem = loanObjectSpinner.getSelectedItem();
        if (selectedItem instanceof LoanObjectSpinnerElement) {
            loanObjectId = ((LoanObjectSpinnerElement)selectedItem).getT().getExternalId();
        }

        setAmountLimits(alreadyRequestedCounts);
    }

    /**
     * Returns the summed amounts of stored equipment requests that have pickup set and are not
     * DENIED, keyed by loan object id; the map is empty when the flag is false. For example, two
     * pickup requests for object 7 with amounts 2 and null give {7=2}. The call also fills the
     * loanObjects cache on first use.
     */
    private Map<Long, Integer> getAlreadyRequestedCount(boolean showFreeLoanObjectsOnly) {
        final Map<Long, Integer> alreadyRequestedCounts = new HashMap<>();
        CommunicationDao communicationDao = null;
        try {
            communicationDao = CommunicationDaoImpl.newInstance(getActivity(), true);
            if (loanObjects == null) {
                loanObjects = communicationDao.fetchAll(LoanObjectDo.class, "name");
            }
            if (showFreeLoanObjectsOnly) {
                List<EquipmentCommunicationRequestDo> equipmentRequestDos = new ArrayList<>(communicationDao.fetchAll(EquipmentCommunicationRequestDo.class));
                for (EquipmentCommunicationRequestDo equipmentRequestDo : equipmentRequestDos) {
                    if (PrimitiveUtil.nullToFalse(equipmentRequestDo.getPickup()) && equipmentRequestDo.getStatus() != CommunicationRequestStatus.DENIED) {
                        Long loId = equipmentRequestDo.getLoanObjectId();
                        int alreadyRequestedCount = PrimitiveUtil.nullToZero(equipmentRequestDo.getAmount());
                        Integer currentRequestedCount = alreadyRequestedCounts.get(loId);
                        if (currentRequestedCount == null) {
                            currentRequestedCount = 0;
                        }
                        alreadyRequestedCounts.put(loId, currentRequestedCount + alreadyRequestedCount);
                    }
                }
            }
        }
        finally {
            if (communicationDao != null) {
                communicationDao.release();
            }
            communicationDao = null;
        }
        return alreadyRequestedCounts;
    }

    /**
     * With pickup checked, the maximum is the selected object's total amount minus what is already
     * requested, but never below 1. For example, total 5 and 3 requested gives 2; total 2 and 4
     * requested gives max(1, -2) = 1. Without pickup there is no upper limit.
     */
    private void setAmountLimits(Map<Long, Integer> alreadyRequestedCounts) {
        Integer maximumAmount;
        if (pickup.isChecked()) {

            maximumAmount = 1;
            Object selectedObject = loanObjectSpinner.getSelectedItem();
            if (selectedObject instanceof LoanObjectSpinnerElement) {
                LoanObjectSpinnerElement loanObjectSpinnerElement = (LoanObjectSpinnerElement)selectedObject;
                LoanObjectDo loanObject = loanObjectSpinnerElement.getT();
                if (loanObject != null) {
                    Integer totalAmount = loanObject.getAmount();
                    if (totalAmount == null) {
                        totalAmount = 0;
                    }
                    Integer alreadyRequestedCount = alreadyRequestedCounts.get(loanObject.getExternalId());
                    if (alreadyRequestedCount == null) {
                        alreadyRequestedCount = 0;
                    }
                    maximumAmount = Math.max(1, Integer.valueOf(totalAmount - alreadyRequestedCount));
                }
            }
        } else {
            maximumAmount = null;
        }

        Integer amountValue = null;
        // The current text is parsed and raised to at least 1; unparsable text falls back to "1".
        // For example, "0" becomes 1, and "7" with a maximum of 2 becomes "2".
        try {amountValue = Integer.valueOf(amount.getText().toString()); amountValue = Math.max(1, amountValue);} catch (Exception ex) {}

        String newAmountText = amountValue == null ? "1" :
                maximumAmount == null ? amountValue.toString() :
                        Integer.toString(Math.min(amountValue, maximumAmount));
        amount.setText(newAmountText);

        // Captured in a final local so the filter keeps the limit in force when it was installed;
        // each call replaces the previous filter.
        final Integer upperLimit = maximumAmount;
        // rejects edits that would lead to an amount below 1 or above the upper limit
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence charSequence, int start, int end,
                                       Spanned spanned, int spanStart, int spanEnd) {

                // Composes the text the field would hold after the edit: the part before the
                // replaced range, the inserted characters, then the rest. Typing "5" after "1"
                // gives "15".
                String newValue =
                        spanned.subSequence(0, spanStart) +
                                charSequence.subSequence(start, end).toString() +
                                spanned.subSequence(spanEnd, spanned.length()).toString();

                Integer newAmount = null;
                try {newAmount = Integer.valueOf(newValue); } catch (Exception ex) {}

                // If the composed text does not parse, only the inserted characters are tried. A
                // deletion that empties the field inserts nothing, the parse fails, and the edit
                // is accepted, so the field can become empty.
                String newAmountString = newAmount == null ? charSequence.toString() : newAmount.toString();
                try {
                    int amount = Integer.parseInt(newAmountString);

                    // Returning "" rejects the edit and returning null accepts it unchanged. For
                    // example, with a limit of 3, "15" is rejected. Deleting the "1" from "10"
                    // leaves "0", which is also rejected.
                    if (amount < 1 || (upperLimit != null && upperLimit < amount)) {
                        return "";
                    }
                } catch (Exception ex) {
                    return null;
                }

                return null;
            }
        };
        amount.setFilters(new InputFilter[]{filter});
    }

    @Override
    protected String getTitle() {
        return getActivity().getResources().getString(R.string.loanObject);
    }

    @Override
    protected void expandLabelMap(Map<Integer, Tupel<Integer, Boolean>> tupels) {
        // Each entry maps a row id to a label string and a flag; this includes the address row,
        // although that row is hidden for new requests.
        tupels.put(R.id.newRequest2BaseFromView, new Tupel<>(R.string.date, true));
        tupels.put(R.id.newRequest2EquimentChooseExtensionObjectView, new Tupel<>(R.string.loanObject, true));
        tupels.put(R.id.newRequest2EquimentAmountExtensionObjectView, new Tupel<>(R.string.amount, true));
        tupels.put(R.id.newRequest2EquimentAddressChooseExtensionObjectView, new Tupel<>(R.string.deliveryAddress, true));
    }

    @Override
    public CommunicationRequestType getType() {
        return CommunicationRequestType.EQUIPMENT;
    }

    @Override
    protected String[] getCheckRequestErrorMessage(Date date, String reason) {
        // Collects at most two messages in a fixed order, the loan object message first and then
        // the amount message. It returns null only when a loan object is selected and the amount
        // is a positive integer.
        String loanObjectMessage = null;
        if (loanObjectId == null) {
            loanObjectMessage = getActivity().getResources().getString(R.string.newRequestErrorEquipmentNoLoanObject);
        }

        // Empty or non-numeric text leaves amountValue null, which counts as invalid just like 0
        // or a negative number.
        Integer amountValue = null;
        try {
            amountValue = Integer.valueOf(amount.getText().toString());
        } catch (Exception ex) {

        }
        String amountMessage = null;
        if (amountValue == null || amountValue <= 0) {
            amountMessage = getActivity().getResources().getString(R.string.newRequestErrorEquipmentInvalidAmount);
        }
        int errorCount = ((loanObjectMessage == null) ? 0 : 1) +
                ((amountMessage == null) ? 0 : 1);

        if (errorCount == 0) {
            return null;
        }
        String[] messages = new String[errorCount];
        int idx = 0;
        if (loanObjectMessage != null) {
            messages[idx++] = loanObjectMessage;
        }
        if (amountMessage != null) {
            messages[idx++] = amountMessage;
        }
        return messages;
    }

    @Override
    protected DateShowType needsDate() {
        // Matches createRequestDo, which stamps the request with the current time instead of a
        // chosen date.
        return DateShowType.NEVER;
    }
}
