/*
 * Helpers that drive the app under Robolectric the way a user would: log in, reach the dashboard,
 * tap a tile to open the communication screen, then click fields, answer the date and time
 * pickers, pick spinner entries, read texts and take a photo. Callers go in order: dashboard()
 * first, then tap() or open() to get a CommunicationActivity, then the other helpers on it. Each
 * action ends with TestSupport.idle(), so the work that action posted has run before the caller
 * checks the screen.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.communication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.CommunicationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.LocalDate;

/** Gets to the communication screen the way the user does, and answers its pickers. */
final class Screens {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private Screens() {
    }

    /** Fresh install, login, terms accepted: the dashboard the gate screen opens. */
    static DashBoardActivity dashboard() throws IOException {
        // The gate activity returned after login and acceptance has queued the dashboard intent,
        // which is reused here with its extras.
        Intent intent = shadowOf(TestSupport.loginAndAccept()).getNextStartedActivity();
        // the sync right after acceptance runs on a thread of its own; the tests run the jobs themselves
        intent.removeExtra(DashBoardActivity.RUN_SYNC_IMMEDIATE_KEY);
        // setup() runs the activity through its create, start and resume steps, so the dashboard
        // tiles exist when this returns.
        return Robolectric.buildActivity(DashBoardActivity.class, intent).setup().get();
    }

    /** Taps the dashboard tile with this caption and opens the screen it starts. */
    static CommunicationActivity tap(DashBoardActivity dashboard, int caption) {
        String text = dashboard.getString(caption);
        // Each row carries two tiles, and the caption is checked against both texts. The loop does
        // not stop at a match, so a caption found in several rows clicks each of them.
        for (View row : dashboard.getDoubleEntryViews()) {
            if (text.contentEquals(((TextView) row.findViewById(R.id.text1)).getText())) {
                row.findViewById(R.id.entry1).performClick();
            } else if (text.contentEquals(((TextView) row.findViewById(R.id.text2)).getText())) {
                row.findViewById(R.id.entry2).performClick();
            }
        }
        Intent intent;
        // Other started activities are skipped until one targets CommunicationActivity. If the
        // queue runs out first, getNextStartedActivity returns null and the loop ends with a
        // NullPointerException.
        do {
            intent = shadowOf(dashboard).getNextStartedActivity();
        } while (!CommunicationActivity.class.getName().equals(intent.getComponent().getClassName()));
        return open(intent);
    }

    static CommunicationActivity open(Intent intent) {
        CommunicationActivity activity = Robolectric.buildActivity(CommunicationActivity.class, intent).setup().get();
        // Idling after setup lets the screen's startup work finish before the caller asserts
        // anything.
        TestSupport.idle();
        return activity;
    }

    static void click(CommunicationActivity activity, int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    static void pickDate(CommunicationActivity activity, int field, LocalDate date) {
        click(activity, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // LocalDate months run from 1 to 12 but the picker counts from 0, so March (3) is passed
        // as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Answers the time picker on screen with hh:mm. */
    static void pickTime(int hour, int minute) {
        // No activity is taken here: the caller must already have opened a time picker. The latest
        // dialog is cast, so a dialog of any other kind throws ClassCastException.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Selects the entry shown with this label. */
    static void select(CommunicationActivity activity, int spinnerId, String label) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared by their String.valueOf form, and the first match wins. The entry
            // is selected by position, not by value.
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                TestSupport.idle();
                return;
            }
        }
        // A missing label fails the test with the label in the message.
        throw new AssertionError("no entry " + label);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The resource an image view shows (a status colour). */
    static int drawable(View parent, int id) {
        // The id is the drawable resource the image view was inflated from, so tests compare it
        // with R.drawable ids.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Takes a photo with the capture widget: camera permission given, the camera app answers. */
    static void takePhoto(CommunicationActivity activity, ViewGroup widget) {
        // A camera feature and a granted CAMERA permission are both set before the click, so the
        // widget sees a camera and the permission.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The widget's first child is the control that starts capture.
        widget.getChildAt(0).performClick();
        // Calling receiveResult with this same intent delivers the result under the request code
        // the activity used.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera app is answered with a 40 by 30 blue bitmap in the "data" extra, the extra in
        // which an image-capture intent returns its thumbnail.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        TestSupport.idle();
    }

}
