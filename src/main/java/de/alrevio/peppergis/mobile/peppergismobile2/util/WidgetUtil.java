package de.alrevio.peppergis.mobile.peppergismobile2.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class WidgetUtil {

    private WidgetUtil() { }

    /**
     * Sets the listener on the view and, for a view group, on every view inside it, so a click
     * anywhere in a row (including its EditText) reaches the listener.
     */
    public static void setOnClickListenerRecursive(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setOnClickListenerRecursive(group.getChildAt(i), listener);
            }
        }
    }

    /**
     * Shows a message with a title and an OK button that closes it.
     */
    public static void showDialogMessage(Context context, int messageResId, int titleResId) {
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
