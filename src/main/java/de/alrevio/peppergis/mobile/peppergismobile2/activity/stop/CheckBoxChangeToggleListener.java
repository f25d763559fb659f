/*
 * Runs the toggles whenever a check box changes, passing its state as the string "true" or
 * "false". Toggle conditions on a check box must therefore use exactly those lowercase words.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.stop;

import android.content.Context;
import android.widget.CompoundButton;

import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.Collection;
import java.util.Map;

public class CheckBoxChangeToggleListener extends AbstractToggleListener implements CompoundButton.OnCheckedChangeListener {

    public CheckBoxChangeToggleListener(final Context context, final Map<String, Collection<WidgetWrapper>> views, final Collection<Mobile.Toggle> toggles) {
        super(context, views, toggles);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final String value = buttonView.isChecked() ? "true" : "false";
        doToggles(value);
    }

}
