/*
 * Converts stop field values between their stored form and the widgets that edit them. setValue
 * writes a string or byte value into a wrapper's views according to its bind type, and getValue
 * reads the current widget state back into a Value. The two equalsForSave overloads compare a
 * stored value with a read one, so that empty forms count as unchanged. Both directions use only
 * the first view of the list and cast it to the widget class the bind type expects; a mismatch
 * throws ClassCastException and an empty list throws IndexOutOfBoundsException. The string formats
 * that getValue writes are the ones setValue parses.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.stop;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDistributionOrderDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.SpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.ImageCaptureWidget;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.ImageViewWidget;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.MultiIntegerWidget;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.PdfWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.StringUtil;

public class StopUtil {
    /**
     * binaryValue is used only by IMAGE and PDF_DOWN, and distributionOrders only by
     * DISTRIBUTION_ORDER, which needs it non-null; every other bind type ignores both.
     */
    public static void setValue(final Context context, final List<View> views, final BindType bindType, final String value, final byte[] binaryValue,
            final List<StopServiceValueDistributionOrderDo> distributionOrders) {
        switch (bindType) {
            case TEXT:
                final TextView textView = (TextView) views.get(0);
                textView.setText(StringUtil.nullToEmpty(value));
                break;
            case TEXT_SPINNER:
                final Spinner spinner = (Spinner) views.get(0);
                // A null value selects the first entry. Otherwise the first entry whose value
                // equals it is selected, and if none matches the current selection stays. Every
                // adapter item must be a SpinnerElement.
                if (value == null) {
                    spinner.setSelection(0);
                } else {
                    for (int i = 0; i < spinner.getCount(); i++) {
                        final SpinnerElement element = (SpinnerElement) spinner.getItemAtPosition(i);
                        if (element.getValue().equals(value)) {
                            spinner.setSelection(i);
                            break;
                        }
                    }
                }
                break;
            case BOOLEAN:
                final CheckBox checkBox = (CheckBox) views.get(0);
                checkBox.setChecked(StringUtil.isTrue(value));
                break;
            case INTEGER:
                final TextView integerTextView = (TextView) views.get(0);
                integerTextView.setText(StringUtil.nullToEmpty(value));
                break;
            case TIME:
                final View view = views.get(0);
                // The value is in epoch seconds: "86400" becomes 86,400,000 ms, one day after the
                // epoch, shown as a date in the device's default time zone. A null value shows
                // today, and a non-numeric string throws NumberFormatException. Calendar months
                // are zero-based like DatePicker's, so no shift is needed.
                if (view instanceof DatePicker) {
                    final DatePicker datePicker = (DatePicker) view;
                    final Calendar calendar = Calendar.getInstance();
                    if (value != null) {
                        final long seconds = Long.parseLong(value);
                        final Date date = new Date(seconds * 1000);
                        calendar.setTime(date);
                    }
                    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                } else if (view instanceof TimePicker) {
                    final TimePicker timePicker = (TimePicker) view;
                    // With a null value the picker shows the current time.
                    final Calendar calendar = Calendar.getInstance();
                    if (value != null) {
                        // getValue stores the minutes of the day, e.g. "870" for 14:30.
                        final int minutes = Integer.parseInt(value);
                        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
                        calendar.set(Calendar.MINUTE, minutes % 60);
                    }
                    timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setMinute(calendar.get(Calendar.MINUTE));
                }
                break;
            case IMAGE:
                final View imageWidget = views.get(0);
                // A capture widget receives the bytes as given, even null. A view widget is hidden
                // when there are no bytes and shown otherwise. Any other view class is left
                // untouched.
                if (imageWidget instanceof ImageCaptureWidget) {
                    final ImageCaptureWidget imageCaptureWidget = (ImageCaptureWidget) views.get(0);
                    imageCaptureWidget.setImage(binaryValue);
                } else if (imageWidget instanceof ImageViewWidget) {
                    final ImageViewWidget imageViewWidget = (ImageViewWidget) views.get(0);
                    if (binaryValue == null || binaryValue.length == 0) {
                        imageViewWidget.setImage(null);
                        imageViewWidget.setVisibility(View.GONE);
                    } else {
                        imageViewWidget.setImage(binaryValue);
                        imageViewWidget.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case PDF_DOWN:
                final PdfWidget pdfWidget = (PdfWidget) views.get(0);
                pdfWidget.setPdfUrl(binaryValue, "...");
                break;
            case FLOAT:
                final TextView floatTextView = (TextView) views.get(0);
                floatTextView.setText(StringUtil.nullToEmpty(value));
                break;
            case DISTRIBUTION_ORDER:

                final Spinner spinner2 = (Spinner) views.get(0);
                // Holds one slot more than the orders, for the leading blank entry. Its value ""
                // is what a blank value selects and what getValue returns when that entry is
                // chosen.
                final List<SpinnerElement> spinnerElements = new ArrayList<SpinnerElement>(distributionOrders.size() + 1);
                spinnerElements.add(new SpinnerElement("", ""));
                for (final StopServiceValueDistributionOrderDo ssvdod : distributionOrders) {
                    // For example, an order with id 42, number "A7" and name "North" becomes value
                    // "42" with caption "A7 - North".
                    spinnerElements.add(new SpinnerElement(ssvdod.getDistributionOrderId().toString(), ssvdod.getOrderNumber() + " - " + ssvdod.getName()));
                }
                spinner2.setAdapter(new ArrayAdapter<SpinnerElement>(context, android.R.layout.simple_spinner_dropdown_item, spinnerElements));

                // Unlike TEXT_SPINNER this checks for blank rather than null. The adapter is
                // rebuilt on every call, so the list always matches distributionOrders.
                if (StringUtil.isBlank(value)) {
                    spinner2.setSelection(0);
                } else {
                    for (int i = 0; i < spinner2.getCount(); i++) {
                        final SpinnerElement element = (SpinnerElement) spinner2.getItemAtPosition(i);
                        if (element.getValue().equals(value)) {
                            spinner2.setSelection(i);
                            break;
                        }
                    }
                }
                break;
            case MULTI_INTEGER:
                ((MultiIntegerWidget) views.get(0)).setValue(value);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a Value with a string for text-like types, bytes for IMAGE, and neither for
     * PDF_DOWN. needsCompare is false only for PDF_DOWN and for an ImageViewWidget.
     */
    public static Value getValue(final WidgetWrapper widgetWrapper) {
        final List<View> views = widgetWrapper.getViews();
        // Stays null for the branches that read no string: IMAGE, PDF_DOWN, and TIME with neither
        // picker.
        String value = null;
        // These three are final, so every branch must assign each exactly once; a new bind type
        // case that misses one does not compile.
        final byte[] binaryValue;
        final boolean isBinary;
        final boolean needsCompare;
        switch (widgetWrapper.getBindType()) {
            case TEXT:
                final TextView textView = (TextView) views.get(0);
                value = textView.getText().toString();
                binaryValue = null;
                isBinary = false;
                needsCompare = true;
                break;
            case TEXT_SPINNER:
                final Spinner spinner = (Spinner) views.get(0);
                final SpinnerElement element = (SpinnerElement) spinner.getSelectedItem();
                // When nothing is selected, for example with an empty adapter, the result is ""
                // instead of null.
                if (element == null) {
                    value = "";
                } else {
                    value = element.getValue();
                }
                binaryValue = null;
                isBinary = false;
                needsCompare = true;
                break;
            case BOOLEAN:
                final CheckBox checkBox = (CheckBox) views.get(0);
                // Gives "true" or "false", the same strings CheckBoxChangeToggleListener passes to
                // the toggles.
                value = Boolean.toString(checkBox.isChecked());
                binaryValue = null;
                isBinary = false;
                needsCompare = true;
                break;
            case INTEGER:
                final TextView integerTextView = (TextView) views.get(0);
                value = integerTextView.getText().toString();
                binaryValue = null;
                isBinary = false;
                needsCompare = true;
                break;
            case TIME:
                final View view = views.get(0);
                if (view instanceof DatePicker) {
                    final DatePicker datePicker = (DatePicker) view;
                    final Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, datePicker.getYear());
                    calendar.set(Calendar.MONTH, datePicker.getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                    // Time auf Mitternacht setzen,
                    // damit die verglichenen Millies immer die gleichen sind.
                    // Die Uhrzeit ist hier nicht relevant
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // Dividing by 1000 gives the epoch seconds that setValue parses for a
                    // DatePicker.
                    value = Long.toString(calendar.getTimeInMillis() / 1000);
                    binaryValue = null;
                    isBinary = false;
                    needsCompare = true;
                } else if (view instanceof TimePicker) {
                    final TimePicker timePicker = (TimePicker) view;
                    // Minutes of the day, the format setValue reads back: 9:05 gives 9 * 60 + 5 =
                    // 545.
                    final int seconds = timePicker.getHour() * 60 + timePicker.getMinute();
                    value = Integer.toString(seconds);
                    binaryValue = null;
                    isBinary = false;
                    needsCompare = true;
                } else {
                    binaryValue = null;
                    isBinary = false;
                    needsCompare = true;
                }
                break;
            case IMAGE:
                final View imageWidget = views.get(0);
                // Any view that is not an ImageCaptureWidget is cast to ImageViewWidget. Its bytes
                // are returned but flagged as not needing comparison.
                if (imageWidget instanceof ImageCaptureWidget) {
                    final ImageCaptureWidget imageCaptureWidget = (ImageCaptureWidget) imageWidget;
                    binaryValue = imageCaptureWidget.getImage();
                    isBinary = true;
                    needsCompare = true;
                } else {
                    final ImageViewWidget imageViewWidget = (ImageViewWidget) imageWidget;
                    binaryValue = imageViewWidget.getImage();
                    isBinary = true;
                    needsCompare = false;
                }

                break;
            case PDF_DOWN:
                // Nothing is read from the PDF widget; the Value is empty and excluded from
                // comparison.
                binaryValue = null;
                isBinary = false;
                needsCompare = false;
                break;
            case FLOAT:
                final TextView floatTextView = (TextView) views.get(0);
                value = floatTextView.getText().toString();
                binaryValue = null;
                isBinary = false;
                needsCompare = true;
                break;
            case DISTRIBUTION_ORDER:

                final Spinner spinner2 = (Spinner) views.get(0);
                final SpinnerElement element2 = (SpinnerElement) spinner2.getSelectedItem();
                if (element2 == null) {
                    value = "";
                } else {
                    value = element2.getValue();
                }
                binaryValue = null;
                isBinary = false;
                needsCompare = true;
                break;
            case MULTI_INTEGER:
                value = ((MultiIntegerWidget) views.get(0)).getValue();
                binaryValue = null;
                isBinary = false;
                needsCompare = true;
                break;
            default:
                binaryValue = null;
                isBinary = false;
                needsCompare = true;
                break;
        }
        return new Value(value, binaryValue, isBinary, needsCompare);
    }

    /**
     * Holds the result of getValue. isBinary tells whether binaryValue rather than value holds the
     * data. needsCompare tells whether getValue flagged the field for comparison with the stored
     * value.
     */
    public static final class Value {
        private String value;
        private byte[] binaryValue;
        private boolean isBinary;
        private boolean needsCompare;

        public Value(final String value, final byte[] binaryValue, final boolean isBinary, final boolean needsCompare) {
            this.value = value;
            this.binaryValue = binaryValue;
            this.isBinary = isBinary;
            this.needsCompare = needsCompare;
        }

        public String getValue() {
            return value;
        }

        public byte[] getBinaryValue() {
            return binaryValue;
        }

        public boolean isBinary() {
            return isBinary;
        }

        public boolean isNeedsCompare() {
            return needsCompare;
        }
    }

    /**
     * Null and zero-length arrays count as the same empty value: null and new byte[0] are equal,
     * but null and {1} are not. Two non-empty arrays are compared element by element with
     * Arrays.equals.
     */
    public static boolean equalsForSave(final byte[] sBinaryValue, final byte[] binaryValue, final BindType bindType) {
        final boolean isSEmpty = sBinaryValue == null || sBinaryValue.length == 0;
        final boolean isEmpty = binaryValue == null || binaryValue.length == 0;
        if (isSEmpty && isEmpty) {
            return true;
        } else if (!isSEmpty && !isEmpty) {
            return Arrays.equals(sBinaryValue, binaryValue);
        }
        return false;
    }

    /**
     * For string-valued types, two values that StringUtil.isBlank reports as blank are equal, and
     * exactly one blank value makes them differ. Otherwise the comparison is exact and
     * case-sensitive. BOOLEAN compares only what StringUtil.isTrue makes of each side, so two
     * spellings it reads alike count as equal. IMAGE and PDF_DOWN fall to the default and always
     * count as equal here; bytes are compared by the byte-array overload.
     */
    public static boolean equalsForSave(final String sValue, final String value, final BindType bindType) {
        switch (bindType) {
            case TEXT:
            case TEXT_SPINNER:
            case INTEGER:
            case TIME:
            case FLOAT:
            case DISTRIBUTION_ORDER:
            case MULTI_INTEGER:
                final boolean stringEmpty = StringUtil.isBlank(sValue);
                final boolean bStringEmpty = StringUtil.isBlank(value);
                if (stringEmpty && bStringEmpty) {
                    return true;
                }
                if (stringEmpty || bStringEmpty) {
                    return false;
                }
                return new EqualsBuilder().append(sValue, value).isEquals();
            case BOOLEAN:
                return StringUtil.isTrue(sValue) == StringUtil.isTrue(value);
            default:
                return true;
        }
    }
}
