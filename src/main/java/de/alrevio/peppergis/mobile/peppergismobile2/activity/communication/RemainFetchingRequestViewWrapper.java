/*
 * Builds the remain-fetching variant of the request form. Filling loads every pickup area into a
 * cache and inserts three extension views (area chooser, pickup address, amount) right after the
 * from view. It then either wires them for input or shows a stored request read-only. For a new
 * request, the spinner listener and text watcher copy the user's choice into pickupArea and
 * amountText, which createRequestDo later reads to build the request object. The editable flag set
 * while filling decides the Boolean given for the pickup-address label in expandLabelMap, so that
 * result depends on fillDataSpecific having run first.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.choose.AbstractObjectSpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.remainfetching.PickupAreaObjectCache;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.remainfetching.PickupAreaObjectSpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.PickupAreaDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.RemainFetchingCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.Parcel;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Quad;
import org.ralsarix.util.datatypes.Tupel;

public class RemainFetchingRequestViewWrapper extends AbstractRequestViewWrapper<RemainFetchingCommunicationRequestDo> {

    /**
     * Rebuilt on each fillDataSpecific call. It supplies the spinner list for a new request and
     * the area name lookup for a stored one.
     */
    private PickupAreaObjectCache pickupAreaObjectCache;
    private Spinner areaSpinner;
    /**
     * Last text typed in the amount field. It stays null until the first edit, so createRequestDo
     * passes null if the user never typed.
     */
    private String amountText;
    /**
     * Element 1 is the area id and element 2 the layer. It is null when the selected element has
     * no area or nothing is selected.
     */
    private Tupel<String, String> pickupArea;
    /**
     * True while the form builds a new request, false while it shows a stored one.
     */
    private boolean editable;

    protected RemainFetchingRequestViewWrapper(CommunicationActivity communicationActivity, RemainFetchingCommunicationRequestDo communicationRequestDo) {
        super(communicationActivity, communicationRequestDo);
    }

    protected RemainFetchingRequestViewWrapper(CommunicationActivity communicationActivity) {
        super(communicationActivity);
    }

    @Override
    protected int getBackgroundResourceId() {
        return getColorResourceId(CommunicationRequestType.REMAIN_FETCHING);
    }

    @Override
    protected RemainFetchingCommunicationRequestDo createRequestDo(Date date, String comment, Dao dao) {
        String pickupAreaId;
        String pickupAreaLayer;
        if (pickupArea != null) {
            pickupAreaId = pickupArea.getElement1();
            pickupAreaLayer = pickupArea.getElement2();
        } else {
            pickupAreaId = null;
            pickupAreaLayer = null;
        }
        // One Date instance is passed for both timestamps, so they are exactly equal.
        Date currentDate = new Date();
        return new RemainFetchingCommunicationRequestDo(new InternalStorageHandler(getActivity()),
                currentDate, comment, CommunicationRequestStatus.OPEN, currentDate,
                null, null, null, null,
                false, pickupAreaId, pickupAreaLayer, amountText);
    }

    @Override
    protected void fillDataSpecific() {
        pickupAreaObjectCache = createPickupAreaObjectCache();

        View rootView = getView();

        ViewGroup base = rootView.findViewById(R.id.newRequest2BaseScrollContent);

        //searching the index after fromViewGroup
        int i = 0;
        // Defaults to the child count, so if the from view is not found the extensions are
        // appended at the end.
        int fromViewGroupIndex = base.getChildCount();
        for (i = 0; i < base.getChildCount(); i++) {
            if (base.getChildAt(i).getId() == R.id.newRequest2BaseFromView) {
                // Example: with the from view at index 2, the chooser, address and amount views
                // land at indexes 3, 4 and 5 in that order.
                fromViewGroupIndex = i + 1;
                break;
            }
        }

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and added with an explicit index, so the position is
        // controlled here while base still provides the layout params.
        View selectListViewGroup = layoutInflater.inflate(R.layout.communication_new_request2_remain_fetching_choose_extension, base, false);
        base.addView(selectListViewGroup, fromViewGroupIndex++);
        View addressViewGroup = layoutInflater.inflate(R.layout.communication_new_request2_remain_fetching_address_extension, base, false);
        base.addView(addressViewGroup, fromViewGroupIndex++);
        View amountViewGroup = layoutInflater.inflate(R.layout.communication_new_request2_remain_fetching_amount_text_extension, base, false);
        base.addView(amountViewGroup, fromViewGroupIndex++);

        // These lookups only succeed because the three extension views were added to the tree just
        // above.
        areaSpinner = rootView.findViewById(R.id.newRequest2RemainFetchingChooseExtensionObject);
        EditText amountTextEditText = rootView.findViewById(R.id.newRequest2RemainFetchingAmountTextExtensionObject);
        TextView addressTextView = rootView.findViewById(R.id.newRequest2RemainFetchingAddressExtensionObject);
        View addressTextViewParent = rootView.findViewById(R.id.newRequest2RemainFetchingAddressExtensionObjectView);

        RemainFetchingCommunicationRequestDo requestDo = getRequest();
        // A null request means a new request is being entered.
        if (requestDo == null) {
            editable = true;
            List<PickupAreaObjectSpinnerElement> spinnerElementList = pickupAreaObjectCache.getListCache().stream()
                    .map(t -> new PickupAreaObjectSpinnerElement(t, getActivity().getResources())).collect(Collectors.toList());
            // Capacity is one larger to hold the leading placeholder.
            List<AbstractObjectSpinnerElement> realObjectSpinnerElementList = new ArrayList<>(spinnerElementList.size() + 1);
            // The placeholder built without an area goes first, at position 0, ahead of the cached
            // areas.
            realObjectSpinnerElementList.add(new PickupAreaObjectSpinnerElement(getActivity().getResources()));
            realObjectSpinnerElementList.addAll(spinnerElementList);
            ArrayAdapter<AbstractObjectSpinnerElement> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinnerelement, realObjectSpinnerElementList);

            areaSpinner.setAdapter(spinnerArrayAdapter);

            areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Adapter adapter = parent.getAdapter();
                    Object spinnerElement = adapter.getItem(position);
                    // Any other element type leaves pickupArea unchanged.
                    if (spinnerElement instanceof PickupAreaObjectSpinnerElement) {
                        PickupAreaObjectSpinnerElement pickupAreaObjectSpinnerElement = (PickupAreaObjectSpinnerElement) spinnerElement;
                        Quad<?, ?, ?, ?> quad = pickupAreaObjectSpinnerElement.getT();
                        // An element whose getT is null, such as one with no area, clears the
                        // selection.
                        if (quad == null) {
                            pickupArea = null;
                        } else {
                            // Quad element 2 becomes the id and element 3 the layer. The casts
                            // throw ClassCastException if these are not strings.
                            pickupArea = new Tupel<>((String) quad.getElement2(), (String) quad.getElement3());
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    pickupArea = null;
                }
            });

            amountTextEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Updated on every edit, so clearing the field yields an empty string, not
                    // null.
                    amountText = s.toString();
                }
            });

            // The pickup address is only shown for a stored request.
            addressTextViewParent.setVisibility(View.GONE);
            addressTextView.setVisibility(View.GONE);
        } else {
            editable = false;
            // nullToEmpty shows an empty field for a null amount, and disabling the field keeps it
            // read-only.
            amountTextEditText.setText(StringUtil.nullToEmpty(requestDo.getAmountText()));
            amountTextEditText.setEnabled(false);

            String requestAreaId = requestDo.getArea();
            String requestAreaLayer = requestDo.getLayer();
            Date requestDate = requestDo.getDate();
            // The request's date is passed along with id and layer for the name lookup.
            String areaNameFromArea = pickupAreaObjectCache.getAreaName(requestAreaId, requestAreaLayer, requestDate);

            // Its toString gives the spinner text: the id alone when the name is blank, else "id -
            // name". For example, id "12" and name "North" give "12 - North", while a null id with
            // a blank name gives "".
            Object areaObjectSpinnerElement = new Object() {
                @Override
                public String toString() {
                    String areaIdText = StringUtil.nullToEmpty(requestAreaId);
                    return StringUtil.isBlank(areaNameFromArea) ? areaIdText : (areaIdText + " - " + areaNameFromArea);
                }
            };

            // A single-element adapter with no listener, so there is nothing to choose and
            // pickupArea stays null.
            areaSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinnerelement, Collections.singletonList(areaObjectSpinnerElement)));

            Parcel delivererLocation;
            // Released in finally even if getUserDo throws; the null check covers newInstance
            // failing before assignment.
            MainDao dao = null;
            try {
                dao = MainDaoImpl.newInstance(getActivity(), true);
                delivererLocation = dao.getUserDo().getDelivererLocation();
            } finally {
                if (dao != null) {
                    dao.release();
                }
            }

            // The address comes from the user record's deliverer location in the main database,
            // not from the request.
            String addressText = Parcel.getParcelText(delivererLocation);
            addressTextView.setText(addressText);
        }

    }

    /**
     * Reads every PickupAreaDo through a communication dao, releases the dao in finally even on
     * failure, and wraps the result in a new cache.
     */
    private PickupAreaObjectCache createPickupAreaObjectCache() {
        Collection<PickupAreaDo> allPickupAreas;
        CommunicationDao dao = null;
        try {
            dao = CommunicationDaoImpl.newInstance(getActivity(), true);
            allPickupAreas = dao.fetchAll(PickupAreaDo.class);
        } finally {
            if (dao != null) {
                dao.release();
            }
        }
        return new PickupAreaObjectCache(allPickupAreas);
    }

    @Override
    protected String getTitle() {
        return getActivity().getResources().getString(R.string.remainFetching);
    }

    @Override
    protected void expandLabelMap(Map<Integer, Tupel<Integer, Boolean>> labelMapping) {
        labelMapping.put(R.id.newRequest2BaseFromView, new Tupel<>(R.string.date, true));
        labelMapping.put(R.id.newRequest2RemainFetchingAmountTextExtensionObjectView, new Tupel<>(R.string.amount, true));
        labelMapping.put(R.id.newRequest2RemainFetchingChooseExtensionObjectView, new Tupel<>(R.string.area, true));
        // The Boolean is true only when a stored request is shown, matching when the address view
        // is visible.
        labelMapping.put(R.id.newRequest2RemainFetchingAddressExtensionObjectView, new Tupel<>(R.string.pickupAddress, !editable));
    }

    @Override
    public CommunicationRequestType getType() {
        return CommunicationRequestType.REMAIN_FETCHING;
    }

    @Override
    protected DateShowType needsDate() {
        return DateShowType.VIEW_ONLY;
    }

    @Override
    protected String[] getCheckRequestErrorMessage(Date date, String infoText) {
        return null;
    }
}
