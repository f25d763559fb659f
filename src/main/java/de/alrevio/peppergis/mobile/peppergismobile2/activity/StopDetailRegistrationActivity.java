/*
 * Shows and edits one tour stop on a tabbed screen: position 0 holds a header with the customer,
 * address and time windows, and each later position holds one generated sub-form. All database
 * reads happen up front in short DAO sessions, which also preload the tour, time windows and
 * distribution orders; later code then reads them by passing a null DAO. Sub-form widgets are
 * built from a protobuf form and registered by key in widgetMap. They are filled from the stored
 * service values, and saveData later compares them back against those values to write only what
 * differs, from the save button or on back press. Permission and activity results are routed by
 * request code, either to the phone-call flow or to the image capture widget that issued the
 * request.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.BindType;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.CheckBoxChangeToggleListener;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.StopUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.ToggleOnItemSelectedListener;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.WidgetWrapper;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.FormDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopTimeWindowDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.MessageUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.SpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.ImageCaptureWidget;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.ImageViewWidget;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.MultiIntegerWidget;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.PdfWidget;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

public class StopDetailRegistrationActivity extends AbstractTourRegistrationDetailActivity<StopDo> {

    /**
     * Request code for the CALL_PHONE permission. Image capture request codes start above it, so
     * the two never collide.
     */
    private static final int CALL_PERMISSION_ID = 1;
    /**
     * Maps each enabled image capture widget's request code to the widget itself, so
     * onRequestPermissionsResult can hand a result back to the widget that asked. Filled in
     * getSubFormView.
     */
    private Map<Integer, ActivityCompat.OnRequestPermissionsResultCallback> permissionsResultCallbackMap = new HashMap<>();
    /**
     * Maps the same request codes to each capture widget's onCaptureResult, which onActivityResult
     * uses to route camera results.
     */
    private Map<Integer, PreferenceManager.OnActivityResultListener> activityResultListenerMap = new HashMap<>();
    /**
     * Next request code to hand out; it grows by one per enabled image field. For example, three
     * enabled image fields get codes 2, 3 and 4, all distinct from CALL_PERMISSION_ID.
     */
    private int imageCaptureCounter = 2;

    private View headerView;
    private TabLayout tabLayout;
    /**
     * Index i holds the view for tab position i + 1, because position 0 is the header.
     */
    private List<View> serviceValueViews;
    /**
     * Number to dial once the CALL_PHONE permission result arrives; it is cleared after that
     * result is handled.
     */
    private String phoneForPermission;
    /**
     * Form widgets grouped by service-value key; one key can have several widgets. The toggle
     * listeners receive this same map, and saveData reads only the first wrapper of each key.
     */
    private Map<String, Collection<WidgetWrapper>> widgetMap;
    /**
     * Container whose single child refreshView swaps on every tab change.
     */
    private ViewGroup contentView;

    @Override
    protected StopDo fetchDetailObject() {
        StopDo stop = null;
        TourDao tourDao = null;
        try {
            // The DAO is released in the finally block even if a lookup throws.
            tourDao = TourDaoImpl.newInstance(this, true);
            stop = tourDao.get(StopDo.class, getRegistrationId());
            // Called only for its effect while the DAO is open: getTour later asks for the same
            // tour part and tour with a null DAO. If get returns null, this line throws.
            stop.getTourPart(tourDao).getTour(tourDao);
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }
        return stop;
    }

    @Override
    protected String getDetailTitle() {
        // A stop without a name gets an empty title.
        return StringUtil.nullToEmpty(getDetailObject().getName());
    }

    @Override
    protected View getDetailView() {
        com.google.android.material.tabs.TabLayout.Tab secondTabDummy;
        StopDo stop;
        FormDo form;
        Date tourDate;
        Collection<StopServiceValueDo> stopServiceValues;
        // Every DAO read for this screen happens inside this one session; all view building below
        // runs after the DAO is released.
        TourDao tourDao = null;
        try {
            tourDao = TourDaoImpl.newInstance(this, true);
            stop = getDetailObject();
            tourDate = stop.getTourPart(tourDao).getTour(tourDao).getDate();
            Long formExternalIdLong = stop.getFormExternalId();
            // A stop with no form external id gets no form, and so only the header is shown.
            if (formExternalIdLong == null) {
                form = null;
            } else {
                form = tourDao.getFormByExternalId(formExternalIdLong);
            }
            stopServiceValues = stop.getStopServiceValues(tourDao);
            // load the time windows and distribution orders while the DAO is open, they are needed later:
            stop.getStopTimeWindows(tourDao);
            for (StopServiceValueDo serviceValue : stopServiceValues) {
                // Preloads distribution orders so the filling loop below can read them with a null
                // DAO.
                serviceValue.getDistributionOrders(tourDao);
            }
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }
        // The inflated root holds the tab strip and the content container that refreshView fills.
        final View ret = getLayoutInflater().inflate(R.layout.stop_tab_detail, null);
        tabLayout = ret.findViewById(R.id.stopTabLayout);
        // Any tab selection rebuilds the content area for the new position.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener<TabLayout.Tab>() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                refreshView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        contentView = ret.findViewById(R.id.stopContent);
        // Built once and reused on every switch back to position 0.
        headerView = createStopHeaderView(tourDate);
        // Must exist before getSubFormView runs, because the widgets register into it and the
        // toggle listeners keep a reference to it.
        widgetMap = new HashMap<>();
        // Stays empty when there is no form or its data is empty; then only position 0 maps to a
        // view.
        serviceValueViews = Collections.emptyList();
        if (form != null) {
            byte[] formData = form.getFormData();
            // Null or zero-length form data is skipped instead of being parsed.
            if (formData != null && formData.length > 0) {
                Mobile.Form formBuf;
                try {
                    formBuf = Mobile.Form.parseFrom(formData);
                } catch (InvalidProtocolBufferException e) {
                    // Unparsable form data aborts building the view with an unchecked exception.
                    throw new RuntimeException(e);
                }
                List<Mobile.SubForm> subFormList = formBuf.getSubFormsList();
                serviceValueViews = new ArrayList<>(formBuf.getSubFormsCount());
                int tabNo = 0;
                for (Mobile.SubForm subForm : subFormList) {
                    secondTabDummy = tabLayout.newTab();
                    String subFormHeader = subForm.getName();
                    // An unnamed sub-form is titled with its 1-based position; for example, the
                    // third sub-form with a blank name shows "3".
                    if (StringUtil.isBlank(subFormHeader)) {
                        subFormHeader = Integer.toString(tabNo + 1);
                    }
                    secondTabDummy.setText(subFormHeader);
                    tabLayout.addTab(secondTabDummy);
                    View subView = getSubFormView(subForm);
                    serviceValueViews.add(subView);
                    tabNo++;
                }
            }
        }
        Set<String> usedKeys = new HashSet<>();
        // Fills the widgets from the stored values. A key with no widget is skipped, and every
        // widget sharing a key receives the same value.
        for (StopServiceValueDo serviceValue : stopServiceValues) {
            String key = serviceValue.getKey();
            Collection<WidgetWrapper> widgetWrappers = widgetMap.get(key);
            if (widgetWrappers != null) {
                String value = serviceValue.getValue();
                byte[] binaryValue = serviceValue.getBinaryValue();
                for (WidgetWrapper widgetWrapper : widgetWrappers) {
                    // Distribution orders are read with a null DAO because they were preloaded
                    // above.
                    StopUtil.setValue(this, widgetWrapper.getViews(), widgetWrapper.getBindType(), value, binaryValue,
                            serviceValue.getDistributionOrders(null));
                }
            }
            usedKeys.add(key);
        }
        // Shows the content for whichever tab is selected initially.
        refreshView();
        return ret;
    }

    private void refreshView() {
        // The header view (base stop data) and the views of the service values are being shown in a
        // tabbed layout. Here this dynamic layout is generated.
        int pos = tabLayout.getSelectedTabPosition();
        final View headerOrValueView;
        // Position 0 is the header; position n shows serviceValueViews[n - 1]. For example,
        // position 2 shows the second sub-form.
        if (pos == 0) {
            headerOrValueView = headerView;
        } else {
            headerOrValueView = serviceValueViews.get(pos - 1);
        }
        // Clearing first is required: each cached view is reused across tab switches, and an
        // Android view can have only one parent at a time.
        contentView.removeAllViews();
        contentView.addView(headerOrValueView);
    }

    private View createStopHeaderView(Date tourDate) {

        final View stopHeaderView = getLayoutInflater().inflate(R.layout.stop_header, null);

        TextView customerNameLineTextView = stopHeaderView.findViewById(R.id.stopCustomerNameLine);
        TextView customerContactNameLineTextView = stopHeaderView.findViewById(R.id.stopCustomerContactNameLine);
        TextView customerContactPhoneNumberTextView = stopHeaderView.findViewById(R.id.stopCustomerContactPhoneNumberLine);
        TextView addressLine1TextView = stopHeaderView.findViewById(R.id.stopAddressLine1);
        TextView addressLine2TextView = stopHeaderView.findViewById(R.id.stopAddressLine2);
        TableLayout timeWindowTableLayout = stopHeaderView.findViewById(R.id.stopTimeWindowTable);
        TextView informationTextView = stopHeaderView.findViewById(R.id.stopInformation);
        TextView delivererInformationTextView = stopHeaderView.findViewById(R.id.stopDelivererInformation);
        TextView parkingInformationTextView = stopHeaderView.findViewById(R.id.stopParkingInformation);

        StopDo stop = getDetailObject();

        final String customerNameLineText = stop.getCustomerName();
        final String customerContactNameLineText = stop.getCustomerContactName();
        final String customerContactPhoneNumberText = stop.getCustomerContactPhoneNumber();

        // Second address line is "country postcode city-district", with blank parts left out. For
        // example, "X", "123", "Town" and "North" give "X 123 Town-North".
        StringBuilder line2StringBuilder = new StringBuilder();
        String countryText = stop.getCountry();
        if (!StringUtil.isBlank(countryText)) {
            line2StringBuilder.append(countryText).append(" ");
        }
        String postcodeText = stop.getPostcode();
        if (!StringUtil.isBlank(postcodeText)) {
            line2StringBuilder.append(postcodeText).append(" ");
        }
        String cityText = stop.getCity();
        if (!StringUtil.isBlank(cityText)) {
            line2StringBuilder.append(cityText);
        }
        String districtText = stop.getDistrict();
        if (!StringUtil.isBlank(districtText)) {
            line2StringBuilder.append("-").append(districtText);
        }
        // trim drops the trailing space left when city and district are both blank.
        String addressLine2Text = line2StringBuilder.toString().trim();

        // First address line is the street, a space, then the house number and its extension
        // without a gap. For example, "Main St", "12" and "a" give "Main St 12a".
        StringBuilder line1StringBuilder = new StringBuilder();
        String streetText = stop.getStreet();
        if (!StringUtil.isBlank(streetText)) {
            line1StringBuilder.append(streetText).append(" ");
        }
        String houseNumberText = stop.getHouseNumber();
        if (!StringUtil.isBlank(houseNumberText)) {
            line1StringBuilder.append(houseNumberText);
        }
        String houseNumberExtensionText = stop.getHouseNumberExtension();
        if (!StringUtil.isBlank(houseNumberExtensionText)) {
            line1StringBuilder.append(houseNumberExtensionText);
        }
        String addressLine1Text = line1StringBuilder.toString().trim();

        // time window fields
        Collection<StopTimeWindowDo> stopTimeWindows = stop.getStopTimeWindows(null);
        if (stopTimeWindows.isEmpty()) {
            // With no time windows the whole table is hidden.
            timeWindowTableLayout.setVisibility(View.GONE);
        } else {
            // The TreeSet orders the start/end pairs by Tupel's natural ordering and merges pairs
            // that compare as equal.
            SortedSet<Tupel<Integer, Integer>> timeWindows = new TreeSet<>();
            for (StopTimeWindowDo stopTimeWindow : stopTimeWindows) {
                timeWindows.add(new Tupel<>(stopTimeWindow.getStart(), stopTimeWindow.getEnd()));
            }
            for (Tupel<Integer, Integer> timeWindow : timeWindows) {
                TableRow tableRow = new TableRow(this);
                TextView dateView = new TextView(this);
                dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_standard));
                dateView.setTextColor(getResources().getColor(R.color.grey, null));
                // Every row repeats the tour date and its calendar week; only the start and end
                // columns differ per window.
                dateView.setText(FormUtil.formatDate(tourDate) + " " + getResources().getString(R.string.calendarWeekShort)
                        + " " + TimeUtil.getCalendarWeek(tourDate));
                tableRow.addView(dateView);
                TextView startTextView = new TextView(this);
                startTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_standard));
                startTextView.setTextColor(getResources().getColor(R.color.grey, null));
                // Start and end are formatted by FormUtil.formatMinutes.
                startTextView.setText(FormUtil.formatMinutes(timeWindow.getElement1()));
                tableRow.addView(startTextView);
                TextView endTextView = new TextView(this);
                endTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_standard));
                endTextView.setTextColor(getResources().getColor(R.color.grey, null));
                endTextView.setText(FormUtil.formatMinutes(timeWindow.getElement2()));
                tableRow.addView(endTextView);
                timeWindowTableLayout.addView(tableRow);
            }
        }

        setOrHideText(customerNameLineTextView, customerNameLineText);
        setOrHideText(customerContactNameLineTextView, customerContactNameLineText);
        setOrHideText(customerContactPhoneNumberTextView, customerContactPhoneNumberText);

        setOrHideText(addressLine1TextView, addressLine1Text);
        setOrHideText(addressLine2TextView, addressLine2Text);

        setOrHideText(informationTextView, stop.getInformation());
        setOrHideText(delivererInformationTextView, stop.getDelivererInformation());
        setOrHideText(parkingInformationTextView, stop.getParkingInformation());

        // A long press on the phone line starts the call flow, which asks for permission first if
        // needed.
        customerContactPhoneNumberTextView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                callByPhoneWithPermission(customerContactPhoneNumberText);
                // Returning true consumes the long press.
                return true;
            }
        });

        return stopHeaderView;
    }

    private void setOrHideText(TextView textView, String text) {
        // This only ever hides the view and never makes it visible again; that works because each
        // header view is freshly inflated.
        if (StringUtil.isBlank(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }

    private View getSubFormView(Mobile.SubForm subForm) {
        LayoutInflater inflater = getLayoutInflater();
        // The inflated layout already contains the save button. Generated views are inserted at
        // curIndex from 0, so they appear above it.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.stop_value_detail, null);

        Button saveData = linearLayout.findViewById(R.id.stopValueDetailSaveButton);
        saveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int data;
                // The first call only checks for differences; the second call writes them and
                // reloads the stop.
                if (saveData(true)) {
                    saveData(false);
                    data = R.string.dataSaved;
                } else {
                    data = R.string.nothingToSave;
                }
                Toast.makeText(StopDetailRegistrationActivity.this, data, 0).show();
            }
        });

        List<Mobile.Widget> widgets = subForm.getWidgetsList();
        // Insertion position inside linearLayout; it grows by one per added label or widget.
        int curIndex = 0;
        // Set only by the multi-integer branch so the label code can attach its header, then reset
        // at the end of each pass.
        MultiIntegerWidget multiIntegerWidget = null;
        boolean hasLabel;
        for (Mobile.Widget formWidget : widgets) {
            BindType type = null;
            String key = formWidget.getKey();
            String name = formWidget.getName();
            boolean enabled = formWidget.getEnabled();
            boolean visible = formWidget.getVisible();
            final List<View> widgetViews;
            // Every widget kind except the check box gets a separate label above it.
            hasLabel = true;
            // Each branch sets the bind type and builds exactly one view. Most branches also apply
            // the enabled and visible flags. A widget kind not listed here throws at the final
            // else.
            if (formWidget.hasTextField()) {
                type = BindType.TEXT;
                EditText editText = new EditText(this);
                if (name != null) {
                    editText.setHint(name);
                }
                editText.setTextSize(18f);
                editText.setMaxLines(1);
                editText.setEnabled(enabled);
                if (!visible) {
                    editText.setVisibility(View.GONE);
                }
                widgetViews = Collections.singletonList(editText);
            } else if (formWidget.hasDateField()) {
                type = BindType.TIME;
                Mobile.DateField dateField = formWidget.getDateField();
                View dateView;
                // DATE builds a date picker and TIME builds a time picker; both are bound as
                // BindType.TIME.
                switch (dateField.getEditType()) {
                    case DATE:
                        dateView = new DatePicker(this);
                        break;
                    case TIME:
                        dateView = new TimePicker(this);
                        break;
                    case DATE_TIME:
                        throw new RuntimeException("Not yet implemented");
                    default:
                        dateView = null;
                }
                dateView.setEnabled(enabled);
                if (!visible) {
                    dateView.setVisibility(View.GONE);
                }
                widgetViews = Collections.singletonList(dateView);
            } else if (formWidget.hasPdfField()) {
                type = BindType.PDF_DOWN;
                PdfWidget pdfView = new PdfWidget(this);
                widgetViews = Collections.singletonList(pdfView);
            } else if (formWidget.hasImageField()) {
                type = BindType.IMAGE;
                // An editable image field gets its own request code, used for both the camera
                // request and the permission request, and registered in both routing maps so each
                // result reaches this widget. A read-only field only displays the image.
                if (enabled) {
                    ImageCaptureWidget imageCaptureView = new ImageCaptureWidget(this);
                    imageCaptureView.setActivity(this);
                    imageCaptureView.setTakePictureRequestCode(imageCaptureCounter);
                    imageCaptureView.setAllowsRequestCode(imageCaptureCounter);
                    activityResultListenerMap.put(imageCaptureCounter, imageCaptureView::onCaptureResult);
                    permissionsResultCallbackMap.put(imageCaptureCounter, imageCaptureView);
                    imageCaptureCounter++;
                    widgetViews = Collections.singletonList(imageCaptureView);
                } else {
                    ImageViewWidget imageViewView = new ImageViewWidget(this, linearLayout);
                    widgetViews = Collections.<View>singletonList(imageViewView);
                }
            } else if (formWidget.hasTextArea()) {
                type = BindType.TEXT;
                EditText editText = new EditText(this);
                if (name != null) {
                    editText.setHint(name);
                }
                editText.setTextSize(18f);
                editText.setMaxLines(100);
                editText.setEnabled(enabled);
                if (!visible) {
                    editText.setVisibility(View.GONE);
                }
                widgetViews = Collections.singletonList(editText);
            } else if (formWidget.hasCheckBox()) {
                type = BindType.BOOLEAN;
                // The check box shows its name as its own hint, so no separate label is added.
                hasLabel = false;
                CheckBox checkBox = new CheckBox(this);
                if (name != null) {
                    checkBox.setHint(name);
                }
                checkBox.setGravity(Gravity.CENTER_VERTICAL);
                // Check changes drive the toggles through widgetMap. The listener holds the map
                // itself, so widgets registered after this one are reachable too.
                checkBox.setOnCheckedChangeListener(new CheckBoxChangeToggleListener(this, widgetMap, formWidget.getTogglesList()));
                widgetViews = Collections.singletonList(checkBox);
                checkBox.setEnabled(enabled);
                if (!visible) {
                    checkBox.setVisibility(View.GONE);
                }
            } else if (formWidget.hasIntegerField()) {
                type = BindType.INTEGER;
                EditText editText = new EditText(this);
                if (name != null) {
                    editText.setHint(name);
                }
                editText.setTextSize(18f);
                editText.setMaxLines(1);
                // Numeric keyboard; a decimal separator is not offered here, unlike the float
                // field.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                widgetViews = Collections.singletonList(editText);
                editText.setEnabled(enabled);
                if (!visible) {
                    editText.setVisibility(View.GONE);
                }
            } else if (formWidget.hasStaticChoice()) {
                Mobile.StaticChoice staticChoice = formWidget.getStaticChoice();
                type = BindType.TEXT_SPINNER;
                Spinner spinner = new Spinner(this);
                List<Mobile.StaticChoiceElement> choiceElements = staticChoice.getStaticChoiceElementsList();
                List<SpinnerElement> spinnerElements = new ArrayList<>(choiceElements.size());
                for (Mobile.StaticChoiceElement choiceElement : choiceElements) {
                    // Each choice keeps its stored value and its display caption as separate
                    // fields.
                    spinnerElements.add(new SpinnerElement(choiceElement.getValue(), choiceElement.getCaption()));
                }
                ArrayAdapter<SpinnerElement> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerElements);
                spinner.setAdapter(adapter);
                // Selecting an entry drives this widget's toggles in the same way as the check
                // box.
                spinner.setOnItemSelectedListener(new ToggleOnItemSelectedListener(this, spinner, widgetMap, formWidget.getTogglesList()));
                widgetViews = Collections.singletonList(spinner);
                if (name != null) {
                    spinner.setPrompt(name);
                }
                spinner.setEnabled(enabled);
                if (!visible) {
                    spinner.setVisibility(View.GONE);
                }
            } else if (formWidget.hasFloatField()) {
                type = BindType.FLOAT;
                EditText editText = new EditText(this);
                if (name != null) {
                    editText.setHint(name);
                }
                editText.setTextSize(18f);
                editText.setMaxLines(1);
                // The number keyboard plus the decimal flag allows fractional input.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                widgetViews = Collections.singletonList(editText);
                editText.setEnabled(enabled);
                if (!visible) {
                    editText.setVisibility(View.GONE);
                }
            } else if (formWidget.hasDistributionOrderField()) {
                type = BindType.DISTRIBUTION_ORDER;
                Spinner spinner = new Spinner(this);
                // Starts with one empty entry. The stored distribution orders are passed to
                // StopUtil.setValue when values are filled in.
                List<SpinnerElement> spinnerElements = new ArrayList<>(1);
                spinnerElements.add(new SpinnerElement("", ""));
                ArrayAdapter<SpinnerElement> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spinnerElements);
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(new ToggleOnItemSelectedListener(this, spinner, widgetMap, formWidget.getTogglesList()));
                widgetViews = Collections.singletonList(spinner);
                if (name != null) {
                    spinner.setPrompt(name);
                }
                spinner.setEnabled(enabled);
                if (!visible) {
                    spinner.setVisibility(View.GONE);
                }
            } else if (formWidget.hasMultiIntegerField()) {
                Mobile.MultiIntegerField multiIntegerField = formWidget.getMultiIntegerField();
                type = BindType.MULTI_INTEGER;
                // The invisible-on-zero setting from the form is passed to the widget's
                // constructor.
                multiIntegerWidget = new MultiIntegerWidget(this, multiIntegerField.getInvisibleOnZero());
                widgetViews = Collections.singletonList(multiIntegerWidget);
                multiIntegerWidget.setEnabled(enabled);
                if (!visible) {
                    multiIntegerWidget.setVisibility(View.GONE);
                }
            } else {
                throw new RuntimeException();
            }
            TextView label;
            if (hasLabel) {
                label = new TextView(this);
                label.setText(name);
                ViewGroup.LayoutParams nameLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                label.setLayoutParams(nameLayoutParams);
                linearLayout.addView(label, curIndex++);
                // The multi-integer widget is given its label as a header view.
                if (multiIntegerWidget != null) {
                    multiIntegerWidget.setHeaderViews(label);
                }
            } else {
                label = null;
            }
            for (View widgetView : widgetViews) {
                linearLayout.addView(widgetView, curIndex++);
            }
            // Widgets with the same key, even across sub-forms, share one list.
            Collection<WidgetWrapper> widgetWrappers = widgetMap.get(key);
            if (widgetWrappers == null) {
                widgetWrappers = new LinkedList<>();
                widgetMap.put(key, widgetWrappers);
            }
            widgetWrappers.add(new WidgetWrapper(widgetViews, type, label));
            // Resets so the next widget's label is not attached to this widget.
            multiIntegerWidget = null;
        }
        return linearLayout;
    }

    @Override
    protected TourDo getTour() {
        // Uses a null DAO, relying on fetchDetailObject having resolved the tour part and tour.
        return getDetailObject().getTourPart(null).getTour(null);
    }

    /**
     * With onlyCheck true it stops at the first difference and writes no values; with false it
     * writes every difference. It returns whether any key differs.
     */
    private boolean saveData(boolean onlyCheck) {
        boolean changed = false;
        TourDao tourDao = null;
        try {
            // A DAO separate from the read-only sessions above; it is released in the finally
            // block.
            tourDao = TourDaoImpl.newInstance(this, false);
            StopDo stop = getDetailObject();
            Collection<StopServiceValueDo> stopServiceValues = stop.getStopServiceValues(tourDao);
            Map<String, StopServiceValueDo> values = new HashMap<>();
            // remove duplicates (-> identification via the key):
            for (StopServiceValueDo serviceValue : stopServiceValues) {
                String key = serviceValue.getKey();
                StopServiceValueDo existingValue = values.get(key);
                if (existingValue != null) {
                    tourDao.delete(serviceValue);
                } else {
                    values.put(key, serviceValue);
                }
            }
            InternalStorageHandler internalStorageHandler = new InternalStorageHandler(this);
            for (Map.Entry<String, Collection<WidgetWrapper>> mapEntry : widgetMap.entrySet()) {
                String key = mapEntry.getKey();
                // Only the first widget of each key is read; any other widgets sharing that key do
                // not affect saving.
                WidgetWrapper widgetWrapper = mapEntry.getValue().iterator().next();
                StopUtil.Value value = StopUtil.getValue(widgetWrapper);
                // Widget values that do not require comparison are skipped entirely.
                if (value.isNeedsCompare()) {
                    StopServiceValueDo existingValue = values.get(key);
                    boolean changedProperty = saveDataSingle(key, existingValue, value, onlyCheck, tourDao, widgetWrapper.getBindType());
                    changed |= changedProperty;
                    // In check mode, one difference is enough to answer.
                    if (changedProperty && onlyCheck) {
                        break;
                    }
                }
            }
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }
        if (!onlyCheck && changed) {
            // After writing, the stop is reloaded so the cached detail object matches the stored
            // values.
            reloadDetailObject();
        }
        return changed;
    }

    /**
     * Compares one widget value against its stored record and, unless onlyCheck is set, persists
     * it. The binary or text form is chosen by value.isBinary().
     */
    private boolean saveDataSingle(String key, StopServiceValueDo oldStopServiceValue, StopUtil.Value value, boolean onlyCheck, TourDao tourDao, BindType bindType) {
        boolean changed;
        // With no stored record the widget value is compared against null; a difference creates a
        // new service value linked to this stop.
        if (oldStopServiceValue == null) {
            changed = !(value.isBinary() ?
                    StopUtil.equalsForSave(null, value.getBinaryValue(), bindType) :
                    StopUtil.equalsForSave(null, value.getValue(), bindType));
            if (changed && !onlyCheck) {
                StopServiceValueDo newStopServiceValue = new StopServiceValueDo(new InternalStorageHandler(this),
                        key, value.getValue(), value.getBinaryValue(), value.isBinary(), false, getDetailObject(), null);
                tourDao.saveOrUpdate(newStopServiceValue);
            }
        } else {
            // The comparison uses the same form, binary or text, that the new widget value has.
            if (value.isBinary()) {
                byte[] existingBinaryValue = oldStopServiceValue.getBinaryValue();
                changed = !(StopUtil.equalsForSave(existingBinaryValue, value.getBinaryValue(), bindType));
            } else {
                String existingValue = oldStopServiceValue.getValue();
                changed = !(StopUtil.equalsForSave(existingValue, value.getValue(), bindType));
            }
            if (changed && !onlyCheck) {
                if (value.isBinary()) {
                    // The binary flag is rewritten, so a record can switch between text and binary
                    // storage.
                    oldStopServiceValue.setIsBinary(true);
                    oldStopServiceValue.setBinaryValue(value.getBinaryValue());
                } else {
                    oldStopServiceValue.setIsBinary(false);
                    oldStopServiceValue.setValue(value.getValue());
                }
                // Any changed record is marked as not transmitted.
                oldStopServiceValue.setTransmitted(false);
                tourDao.saveOrUpdate(oldStopServiceValue);
            }
        }
        return changed;
    }

    @Override
    protected void refreshColors() {
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when nothing differs; otherwise it asks whether to save.
        boolean changed = saveData(true);
        if (changed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);

            String message = getResources().getString(R.string.save_changes);
            builder.setMessage(message).setCancelable(true).setPositiveButton(
                    getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Yes" writes the changes and then leaves; "no" leaves without
                            // saving. Cancelling the dialog keeps the screen open.
                            saveData(false);
                            StopDetailRegistrationActivity.super.onBackPressed();
                        }
                    }).
                    setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StopDetailRegistrationActivity.super.onBackPressed();
                        }
                    });
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }

    private void callByPhoneWithPermission(String customerContactPhoneNumber) {
        // Without the permission, the number is kept and the request is posted to the handler;
        // dialling then continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            phoneForPermission = customerContactPhoneNumber;
            final Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    ActivityCompat.requestPermissions(StopDetailRegistrationActivity.this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_ID);
                }
            });
        } else {
            callByPhone(customerContactPhoneNumber);
        }
    }

    private void callByPhone(String phoneNumber) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
            startActivity(phoneIntent);
        } catch (Exception e) {
            // Any failure to start the dialer shows a toast with the number inserted into the
            // message text.
            Toast.makeText(StopDetailRegistrationActivity.this, MessageUtil.resolveMessage(getResources().getString(R.string.noValidPhoneNumber), phoneNumber), 0).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean handled = false;
        // Dials only if every entry is granted; any denied entry drops the request. An empty
        // grantResults array leaves allGranted true.
        if (requestCode == CALL_PERMISSION_ID) {
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            if (allGranted) {
                callByPhone(phoneForPermission);
            }
            // Cleared whatever the outcome, so a later result cannot dial a stale number.
            phoneForPermission = null;
            handled = true;
        }
        if (!handled) {
            // Any other request code belongs to an image capture widget; unknown codes are
            // ignored.
            ActivityCompat.OnRequestPermissionsResultCallback callback = permissionsResultCallbackMap.get(requestCode);
            if (callback != null) {
                callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results go to the capture widget that owns the request code; other codes are
        // ignored.
        PreferenceManager.OnActivityResultListener activityResultListener = activityResultListenerMap.get(requestCode);
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
