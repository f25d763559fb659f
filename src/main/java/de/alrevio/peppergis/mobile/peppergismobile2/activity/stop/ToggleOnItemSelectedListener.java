/*
 * Runs the toggles when a spinner's selection changes, using the selected SpinnerElement's value
 * as the condition string.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.stop;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import de.alrevio.peppergis.mobile.peppergismobile2.util.SpinnerElement;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.Collection;
import java.util.Map;

public class ToggleOnItemSelectedListener extends AbstractToggleListener implements AdapterView.OnItemSelectedListener {
    /**
     * The spinner read on each event; the selection is taken from it rather than from the parent
     * passed to onItemSelected.
     */
    private Spinner spinner;

    public ToggleOnItemSelectedListener(final Context context, final Spinner spinner, final Map<String, Collection<WidgetWrapper>> views, final Collection<Mobile.Toggle> toggles) {
        super(context, views, toggles);
        this.spinner = spinner;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        final SpinnerElement element = (SpinnerElement) spinner.getSelectedItem();
        final String value = element.getValue();

        doToggles(value);
    }

    /**
     * Clearing the selection runs no toggles, so dependent widgets keep their last state.
     */
    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

}
