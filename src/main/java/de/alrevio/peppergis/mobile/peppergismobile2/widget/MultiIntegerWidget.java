/*
 * Shows a row of fixed reference integers on the left and a matching row of editable integer
 * fields aligned to the right, with a disabled "/" field between neighbours, all built from a text
 * of the form count@defs#values. setValue parses that text, rebuilds every child view and shows or
 * hides the widget together with its header views; getValue reads the edited fields back into the
 * same text format, keeping the reference numbers from the last setValue. Before any setValue, or
 * after clear, no data is held and getValue returns null.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;

import java.util.Arrays;

import org.ralsarix.util.NameGenerator;
import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tripel;

/**
 * Once setValue has run, defIntegers, defs and values all have exactly count entries; clear sets
 * all of them back to null.
 */
public class MultiIntegerWidget extends RelativeLayout
{
    private TextView[] defs;
    private Integer[] defIntegers;
    private EditText[] values;
    private View[] otherViews;
    /**
     * A null count means no data is loaded, and getValue relies on it to return null.
     */
    private Integer count;
    private Context context;
    private static final float TEXT_SIZE = 20f;
    private Integer textColor;
    /**
     * When true, setValue hides this view and the header views if every reference number is null
     * or zero.
     */
    private boolean invisibleOnZero;


    /**
     * Edit helper: while a field has focus it starts empty, and if it is left blank the old number
     * comes back.
     */
    private static class ClearOnFocusListener implements OnFocusChangeListener
    {
        private EditText editText;
        private Integer lastValue;

        public ClearOnFocusListener(EditText editText)
        {
            this.editText = editText;
        }


        @Override
        public void onFocusChange(View view, boolean b) {
            if (view == editText) {
                if (b) {
                    String editTextValue = editText.getText().toString();
                    // Reset first, so a field whose text is not a number restores "0" rather than
                    // a number left from an earlier focus.
                    lastValue = null;
                    try {
                        lastValue = Integer.valueOf(editTextValue);
                    } catch (Exception e) {}
                    editText.setText("");
                } else {
                    String text = editText.getText().toString();
                    // Only blank text is restored; anything typed, even text that is not a number,
                    // is kept as it is.
                    if (StringUtil.isBlank(text)) {
                        editText.setText(lastValue == null ? "0" : lastValue.toString());
                    }
                }
            }
        }
    }


    /**
     * With no header views passed, varargs gives an empty array, so the loop in setValue still
     * runs without error.
     */
    public MultiIntegerWidget(Context context, boolean invisibleOnZero, View... otherViews)
    {
        super(context);
        this.context = context;
        this.otherViews = otherViews;
        this.invisibleOnZero = invisibleOnZero;
    }


    private void buildLayout(Integer[] currentValues)
    {
        // Each call discards all earlier children, so every setValue or clear rebuilds both rows
        // from scratch.
        removeAllViews();

        LinearLayout defLayout = new LinearLayout(context);
        defLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        defLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(defLayout);

        // After clear, count is null and only the empty reference row is added.
        if (count != null) {
            defs = new TextView[count];

            int index = 0;
            boolean first = true;
            // getTripel sizes defIntegers to count, so index stays inside defs; a separator goes
            // before every entry but the first, so [1, 2, 3] shows as 1 / 2 / 3.
            for (Integer defInt: defIntegers) {
                if (!first) {
                    EditText slash = new EditText(context);
                    LinearLayout.LayoutParams slashLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    slashLayout.setMargins(2, 0, 2, 0);
                    slash.setLayoutParams(slashLayout);
                    slash.setTextSize(TEXT_SIZE);
                    slash.setText("/");
                    slash.setBackgroundColor(Color.WHITE);
                    slash.setEnabled(false);
                    slash.setOnFocusChangeListener(new ClearOnFocusListener(slash));
                    defLayout.addView(slash);
                }
                EditText defText = new EditText(context);
                LinearLayout.LayoutParams defTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                defTextLayout.setMargins(2, 0, 2, 0);
                defText.setLayoutParams(defTextLayout);
                defText.setTextSize(TEXT_SIZE);
                defText.setEnabled(false);
                defText.setBackgroundColor(Color.WHITE);
                defText.setText(defInt == null ? "" : defInt.toString());
                if (textColor != null) {
                    defText.setTextColor(textColor);
                }
                defText.setOnFocusChangeListener(new ClearOnFocusListener(defText));
                defLayout.addView(defText);

                defs[index] = defText;
                index ++;

                first = false;
            }

            values = new EditText[count];

            // Wrapping the value row in a RelativeLayout aligned to the parent's right puts the
            // editable fields at the right edge, opposite the reference row.
            RelativeLayout valueColumnLayout = new RelativeLayout(context);
            LayoutParams valueColumnLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            valueColumnLayoutParams.addRule(ALIGN_PARENT_RIGHT);
            valueColumnLayout.setLayoutParams(valueColumnLayoutParams);
            addView(valueColumnLayout);

            LinearLayout valueLayout = new LinearLayout(context);
            valueLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            valueLayout.setOrientation(LinearLayout.HORIZONTAL);

            index = 0;
            first = true;
            // currentValues also has count entries from getTripel, so values is filled completely.
            for (Integer currentValue: currentValues) {
                if (!first) {
                    EditText slash = new EditText(context);
                    LinearLayout.LayoutParams slashLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    slashLayout.setMargins(2, 0, 2, 0);
                    slash.setLayoutParams(slashLayout);
                    slash.setTextSize(TEXT_SIZE);
                    slash.setEnabled(false);
                    slash.setText("/");
                    slash.setBackgroundColor(Color.WHITE);
                    slash.setOnFocusChangeListener(new ClearOnFocusListener(slash));
                    valueLayout.addView(slash);
                }
                EditText valueText = new EditText(context);
                LinearLayout.LayoutParams valueTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                valueTextLayout.setMargins(2, 0, 2, 0);
                valueText.setLayoutParams(valueTextLayout);
                valueText.setInputType(InputType.TYPE_CLASS_NUMBER);
                valueText.setTextSize(TEXT_SIZE);
                valueText.setMinWidth(240);
                valueText.setPadding(valueText.getPaddingLeft(), valueText.getPaddingTop(), valueText.getPaddingRight() + 2, valueText.getPaddingBottom());
                valueText.setBackgroundColor(Color.WHITE);
                valueText.setGravity(Gravity.RIGHT);
                valueText.setText((currentValue == null ? "" : currentValue.toString()));
                // The border drawable set here replaces the white background colour set above.
                valueText.setBackgroundResource(R.drawable.multi_integer_widget_border);
                valueText.setOnFocusChangeListener(new ClearOnFocusListener(valueText));

                if (textColor != null) {
                    valueText.setTextColor(textColor);
                }
                valueLayout.addView(valueText);

                values[index] = valueText;
                index ++;

                first = false;
            }

            // Every value field is measured without limits and all are then given the widest
            // width, at least 150, so the fields come out equally wide.
            int maxWidth = 0;
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            for (EditText t: values) {
                t.measure(unspecified, unspecified);
                maxWidth = Math.max(t.getMeasuredWidth(), maxWidth);
            }
            maxWidth = Math.max(maxWidth, 150);

            for (EditText t: values) {
                t.setMinWidth(maxWidth);
            }

            valueColumnLayout.addView(valueLayout);
        }
    }


    /**
     * The view stays in place but becomes empty; getValue returns null until the next setValue.
     */
    public void clear() {
        defs = null;
        values = null;
        count = null;
        defIntegers = null;
        buildLayout(null);
    }


    public void setValue(String input)
    {
        Tripel<Integer, Integer[], Integer[]> tripel = getTripel(input);
        count = tripel.getElement1();
        defIntegers = tripel.getElement2();
        // This local array shadows the values field, which buildLayout fills with the new
        // EditTexts.
        Integer[] values = tripel.getElement3();
        buildLayout(values);

        // Stays true when all reference numbers are null or 0, and also when there are none, as
        // after a null input.
        boolean onlyZero = true;
        for (Integer i: defIntegers) {
            if (i != null && i != 0) {
                onlyZero = false;
                break;
            }
        }

        int visible = onlyZero && invisibleOnZero ? GONE : VISIBLE;
        this.setVisibility(visible);

        for (View v: otherViews) {
            v.setVisibility(visible);
        }
    }


    // Parses "count@def1/def2/...#value1/value2/..."
    private Tripel<Integer, Integer[], Integer[]> getTripel(String s)
    {
        // A null input or one without '@' gives count 0 with empty arrays, which builds empty
        // rows.
        if (s == null) {
            return new Tripel<Integer, Integer[], Integer[]>(0, new Integer[]{}, new Integer[]{});
        }
        int atPos = s.indexOf('@');
        if (atPos < 0) {
            return new Tripel<Integer, Integer[], Integer[]>(0, new Integer[]{}, new Integer[]{});
        }
        // Integer.parseInt throws NumberFormatException when the text before '@' is not a number,
        // and it is not caught here.
        int count = Integer.parseInt(s.substring(0, atPos));
        String next = s.substring(atPos + 1);
        int hashPos = next.indexOf('#');
        String firstPart = "";
        String secondPart = "";
        if (hashPos < 0) {
            firstPart = next;
        } else {
            firstPart = next.substring(0, hashPos);
            secondPart = next.substring(hashPos + 1);
        }
        String[] firstPartParts = StringUtil.splitByChar(firstPart, '/');
        // Both arrays always have count entries: extra parts are dropped and missing or unparsable
        // ones stay null, e.g. "3@1/x/2/9#5" gives defs [1, null, 2] and values [5, null, null].
        Integer[] first = new Integer[count];
        for (int c = 0; c < Math.min(firstPartParts.length, count); c ++) {
            try {
                first[c] = Integer.valueOf(firstPartParts[c]);
            } catch (Exception e) {}
        }
        String[] secondPartParts = StringUtil.splitByChar(secondPart, '/');
        Integer[] second = new Integer[count];
        for (int c = 0; c < Math.min(secondPartParts.length, count); c ++) {
            try {
                second[c] = Integer.valueOf(secondPartParts[c]);
            } catch (Exception e) {}
        }

        return new Tripel<Integer, Integer[], Integer[]>(count, first, second);
    }


    public String getValue()
    {
        if (count == null) {
            return null;
        }

        // Blank or non-numeric field text becomes null, which tripelToString writes out as an
        // empty entry between separators.
        Integer[] valueIntegers = new Integer[count];
        int counter = 0;
        for (EditText valuesText: values) {
            String valueValue = valuesText.getText().toString();
            Integer parsedValue = null;
            try {
                parsedValue = Integer.valueOf(valueValue);
            } catch (Exception e) {}
            valueIntegers[counter ++] = parsedValue;
        }

        return tripelToString(new Tripel<Integer, Integer[], Integer[]>(count, defIntegers, valueIntegers));
    }


    private String tripelToString(Tripel<Integer, Integer[], Integer[]> tripel)
    {
        // Writes count, '@', the reference numbers joined by '/', '#', then the values joined by
        // '/', the layout getTripel reads back.
        StringBuilder result = new StringBuilder(tripel.getElement1().toString());
        result.append("@");
        NameGenerator nameGenerator = new NameGenerator<Integer>() {
            @Override
            public String getName(Integer object) {
                return (object == null ? "" : object.toString());
            }
        };
        result.append(
            StringUtil.implode(Arrays.asList(tripel.getElement2()), "/", nameGenerator)
        ).append("#").append(
            StringUtil.implode(Arrays.asList(tripel.getElement3()), "/", nameGenerator)
        );
        return result.toString();
    }


    /**
     * The colour is stored so later rebuilds apply it as well; the "/" separators keep their
     * default colour.
     */
    public void setTextColor(Integer c)
    {
        this.textColor = c;

        if (defs != null) {
            for (TextView view: defs) {
                view.setTextColor(c);
            }
        }

        if (values != null) {
            for (EditText view: values) {
                view.setTextColor(c);
            }
        }
    }


    /**
     * Replaces the views that setValue shows and hides along with this widget; it takes effect at
     * the next setValue.
     */
    public void setHeaderViews(View... views)
    {
        this.otherViews = views;
    }
}
