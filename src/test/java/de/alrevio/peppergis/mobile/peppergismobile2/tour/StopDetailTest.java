/*
 * Robolectric tests for a stop's detail screen. detail() opens the screen for a stop given by its
 * external id in the data that synced() prepares. page() selects a tab and returns the page it
 * shows, and field() or first() find an input on that page by its hint or prompt or by its widget
 * class. Values are typed straight into the views, saved with the page's save button, and then
 * checked in the stored values and status, and after TourSyncJob runs, in what serverStop reports.
 * TestSupport.idle() follows each step that posts work, so toasts, dialogs and started activities
 * are in place before the asserts read them.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.tour;

import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.serverStop;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.status;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.stop;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.synced;
import static de.alrevio.peppergis.mobile.peppergismobile2.tour.TourSupport.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.material.tabs.TabLayout;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.StopDetailRegistrationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TourSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.SpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourObjectStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.ImageCaptureWidget;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.ImageViewWidget;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.MultiIntegerWidget;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.PdfWidget;
import de.alrevio.peppergis.mobile.proto.Mobile.StopServiceValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 9 and 10: the stop's form with its widgets, saving and pushing the values, the photo, the call. */
@RunWith(RobolectricTestRunner.class)
public class StopDetailTest {

    /**
     * The form's values are saved (a second save has nothing to save), the photo goes with
     * them, the sync pushes them to the server, and the stop then counts as done.
     */
    @Test
    public void stopFormSavesValuesAndPhotoThatReachTheServer() throws Exception {
        Context context = synced();
        StopDetailRegistrationActivity detail = detail(context, 100101);
        // The tab order fixes the page indexes used below: 0 is the stop header and 1 to 3 are the
        // form pages.
        assertEquals(List.of("Stopp", "Zustellung", "Details", "Belege"), tabTitles(detail));

        // Page 1 is the "Zustellung" tab. The fields are looked up again on each page because
        // page() returns whatever the content area shows after the switch.
        ViewGroup page = page(detail, 1);
        ((CheckBox) field(page, "Zugestellt")).setChecked(true);
        ((EditText) field(page, "Empfänger")).setText("Frau Sonnenschein");
        page = page(detail, 2);
        ((EditText) field(page, "Anzahl Pakete")).setText("2");
        ((EditText) field(page, "Gewicht (kg)")).setText("1.5");
        // The picker is set to 14:30, which is stored as minutes of the day: 14 * 60 + 30 = 870,
        // the value checked for "zustellzeit" after saving.
        first(page, TimePicker.class).setHour(14);
        first(page, TimePicker.class).setMinute(30);
        // The spinner is matched by the entry's value, not its label, and select() lays it out so
        // the selection listener runs.
        select((Spinner) field(page, "Verteilauftrag"), "7002");

        page = page(detail, 3);
        // The shadow package manager reports a camera before the capture button is clicked.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        first(page, ImageCaptureWidget.class).getChildAt(0).performClick();
        TestSupport.idle();
        // The click only asks for the CAMERA permission and starts no camera yet.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(detail).getLastRequestedPermission().requestedPermissions);
        // The grant is delivered by hand with request code 2. Only after it does the activity
        // start the capture intent read on the next line.
        detail.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The result carries an 8 x 8 bitmap in the "data" extra, the way the image capture action
        // returns a thumbnail when no output file is given.
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        TestSupport.idle();

        // The first save stores every entered value and answers with the dataSaved toast.
        save(page);
        assertEquals(detail.getString(R.string.dataSaved), ShadowToast.getTextOfLatestToast());
        Map<String, StopServiceValueDo> values = values(context, 100101);
        assertEquals("true", values.get("zugestellt").getValue());
        // The value is saved but not yet sent, which is why the stop's status below is
        // NOT_TRANSMITTED rather than DONE.
        assertFalse(values.get("zugestellt").getTransmitted());
        assertEquals("870", values.get("zustellzeit").getValue());
        assertEquals("7002", values.get("auftrag").getValue());
        // The stored photo bytes are kept so they can be compared byte for byte with what reaches
        // the server.
        byte[] photo = values.get("foto").getBinaryValue();
        assertTrue(values.get("foto").getIsBinary() && photo.length > 0);
        assertEquals(TourObjectStatus.NOT_TRANSMITTED, status(context, 100101));

        // Nothing changed since the last save, so the same button now only reports nothingToSave.
        save(page);
        assertEquals(detail.getString(R.string.nothingToSave), ShadowToast.getTextOfLatestToast());

        // The sync runs directly instead of through a scheduler. The server's values are then
        // collected by key, and a repeated key keeps the last one.
        new TourSyncJob().execute(context);
        TestSupport.idle();
        Map<String, StopServiceValue> sent = new HashMap<>();
        for (StopServiceValue value : serverStop(1001, 100101).getStopServiceValuesList()) {
            sent.put(value.getKey(), value);
        }
        assertEquals("true", sent.get("zugestellt").getValue());
        assertEquals("Frau Sonnenschein", sent.get("empfaenger").getValue());
        assertEquals("1.5", sent.get("gewicht").getValue());
        // The photo reaches the server unchanged as binary data.
        assertArrayEquals(photo, sent.get("foto").getBinaryValue().toByteArray());
        // After the sync the local values are marked as sent, and with "zugestellt" true the stop
        // counts as DONE.
        assertTrue(values(context, 100101).get("foto").getTransmitted());
        assertEquals(TourObjectStatus.DONE, status(context, 100101));

        // opened again, the stop shows what was saved and has nothing new to save
        detail = detail(context, 100101);
        // The stored 870 minutes come back as hour 14 in the reopened form.
        assertEquals(14, first(page(detail, 2), TimePicker.class).getHour());
        // There are no edits since opening, so back raises no save dialog and just finishes.
        detail.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(detail.isFinishing());
    }

    /** The form builds a widget of each kind, shows the stored values and applies the toggles. */
    @Test
    public void formBuildsItsWidgetsWithStoredValuesAndToggles() throws Exception {
        Context context = synced();
        StopDetailRegistrationActivity detail = detail(context, 100101);
        // Page 0 is the header with the customer's contact and address, filled from the stop and
        // not from the form.
        ViewGroup header = page(detail, 0);
        assertEquals("0511 7654321", ((TextView) header.findViewById(R.id.stopCustomerContactPhoneNumberLine)).getText().toString());
        assertEquals("DE 30167 Hannover-Nordstadt", ((TextView) header.findViewById(R.id.stopAddressLine2)).getText().toString());
        // The time window table has one child per row, so stop 100101 shows two rows.
        assertEquals(2, ((ViewGroup) header.findViewById(R.id.stopTimeWindowTable)).getChildCount());

        ViewGroup page = page(detail, 1);
        CheckBox delivered = (CheckBox) field(page, "Zugestellt");
        Spinner reason = (Spinner) field(page, "Grund bei Nichtzustellung");
        View recipient = field(page, "Empfänger");
        // Ticking "Zugestellt" hides the reason spinner and enables the recipient. Unticking it
        // does the reverse, which the next asserts check.
        delivered.setChecked(true);
        assertEquals(View.GONE, reason.getVisibility());
        assertTrue(recipient.isEnabled());
        delivered.setChecked(false);
        assertEquals(View.VISIBLE, reason.getVisibility());
        assertFalse(recipient.isEnabled());
        // Choosing "adresse" as the reason prefills the remark with "Adresse prüfen: ".
        select(reason, "adresse");
        assertEquals("Adresse prüfen: ", ((EditText) field(page, "Bemerkung")).getText().toString());
        select(reason, "nicht_angetroffen");
        // The neighbour spinner is checked after "nicht_angetroffen" is chosen, and it offers
        // these three values.
        assertEquals(List.of("nein", "links", "rechts"), choices((Spinner) field(page, "Abgabe beim Nachbarn")));

        page = page(detail, 2);
        // A numeric field gets a number-only keyboard.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) field(page, "Anzahl Pakete")).getInputType());
        assertNotNull(first(page, DatePicker.class));
        // The empty first entry leaves the order unselected until one is picked.
        assertEquals(List.of("", "7001", "7002"), choices((Spinner) field(page, "Verteilauftrag")));
        MultiIntegerWidget inserts = first(page, MultiIntegerWidget.class);
        assertEquals(View.VISIBLE, inserts.getVisibility());
        // The inserts widget shows the stored value string as it stands.
        assertEquals("3@5/2/0#//", inserts.getValue());

        page = page(detail, 3);
        // The widget holds its image before layout, but its button only shows it once layOut() has
        // measured the window.
        assertNotNull(first(page, ImageViewWidget.class).getImage());
        // once the page is laid out, the reference picture shows
        layOut(page);
        ImageButton picture = (ImageButton) first(page, ImageViewWidget.class).getChildAt(0);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
        View pdfButton = first(page, PdfWidget.class).getChildAt(0);
        // The PDF button is enabled, and its click starts an intent typed application/pdf.
        assertTrue(pdfButton.isEnabled());
        pdfButton.performClick();
        Intent pdf = shadowOf(detail).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());

        // only zeros: the inserts of the other stop are hidden with their label
        page = page(detail(context, 100102), 2);
        assertEquals(View.GONE, first(page, MultiIntegerWidget.class).getVisibility());
    }

    /** A stop whose inserts field came without a value saves what was entered; the field stays unset. */
    @Test
    public void stopWithoutInsertsValueSaves() throws Exception {
        Context context = synced();
        // Stop 100103 has an inserts field with no value.
        StopDetailRegistrationActivity detail = detail(context, 100103);
        ViewGroup page = page(detail, 1);
        ((CheckBox) field(page, "Zugestellt")).setChecked(true);
        ((EditText) field(page, "Empfänger")).setText("Herr Holz");

        // Saving succeeds although the inserts field is unset.
        save(page);
        assertEquals(detail.getString(R.string.dataSaved), ShadowToast.getTextOfLatestToast());
        Map<String, StopServiceValueDo> values = values(context, 100103);
        assertEquals("true", values.get("zugestellt").getValue());
        assertEquals("Herr Holz", values.get("empfaenger").getValue());
        // No value row is written for the unset inserts field.
        assertNull(values.get("beilagen"));
    }

    /** Back with unsaved changes asks; "no" leaves without saving, "yes" saves; back without changes just leaves. */
    @Test
    public void backWithChangesAsksToSave() throws Exception {
        Context context = synced();
        StopDetailRegistrationActivity detail = detail(context, 100202);
        // A freshly opened stop has no changes, so back leaves without a dialog.
        detail.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(detail.isFinishing());

        detail = detail(context, 100202);
        ViewGroup page = page(detail, 1);
        ((CheckBox) field(page, "Abgeholt")).setChecked(true);
        assertEquals(View.VISIBLE, field(page, "Anzahl Behälter").getVisibility());
        // The unsaved change makes back ask with the save_changes message instead of finishing.
        detail.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.save_changes), shadowOf(dialog).getMessage().toString());
        // "No" finishes without saving, so no "abgeholt" value exists and the status stays
        // NOT_DONE.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(detail.isFinishing());
        assertNull(values(context, 100202).get("abgeholt"));
        assertEquals(TourObjectStatus.NOT_DONE, status(context, 100202));

        detail = detail(context, 100202);
        page = page(detail, 1);
        ((CheckBox) field(page, "Abgeholt")).setChecked(true);
        ((EditText) field(page, "Anzahl Behälter")).setText("3");
        detail.onBackPressed();
        // "Yes" saves before finishing. The value is stored but not sent, so the status becomes
        // NOT_TRANSMITTED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(detail.isFinishing());
        assertEquals("3", values(context, 100202).get("anzahl").getValue());
        assertEquals(TourObjectStatus.NOT_TRANSMITTED, status(context, 100202));
    }

    /** A long press on the phone line asks for the call permission, then dials the number. */
    @Test
    public void longPressOnPhoneAsksPermissionAndDials() throws Exception {
        Context context = synced();
        StopDetailRegistrationActivity detail = detail(context, 100101);
        View phone = page(detail, 0).findViewById(R.id.stopCustomerContactPhoneNumberLine);

        // true means the long press was handled by the phone line.
        assertTrue(phone.performLongClick());
        TestSupport.idle();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(detail).getLastRequestedPermission().requestedPermissions);
        // the system's permission dialog, not the dialler
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(detail).getNextStartedActivity().getAction());
        // The grant is set on the application shadow so that later permission checks see it. The
        // result callback alone would not make them pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Request code 1 is used for the call permission. Once granted, the pending number is
        // dialled.
        detail.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertDial(shadowOf(detail).getNextStartedActivity(), "0511 7654321");

        // with the permission, the next long press dials at once
        phone.performLongClick();
        assertDial(shadowOf(detail).getNextStartedActivity(), "0511 7654321");

        // a refused permission dials nothing
        detail.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /** A number no dialler takes gives the noValidPhoneNumber message with the number. */
    @Test
    public void numberThatCannotBeDialledGivesMessage() throws Exception {
        Context context = synced();
        StopDetailRegistrationActivity detail = detail(context, 100101);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // checkActivities(true) makes Robolectric's startActivity throw when no activity resolves
        // the intent. No dialler is registered, so the dial fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        page(detail, 0).findViewById(R.id.stopCustomerContactPhoneNumberLine).performLongClick();

        // The failed dial leaves no started activity and shows the number in the message instead.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals("Keine gültige Telefonnummer: 0511 7654321.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks for a dial intent with a tel: URI whose number keeps the spaces as the screen shows
     * them.
     */
    private static void assertDial(Intent intent, String number) {
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel", intent.getData().getScheme());
        assertEquals(number, intent.getData().getSchemeSpecificPart());
    }

    /** The stop's details, opened as a tap on its row opens them. */
    private static StopDetailRegistrationActivity detail(Context context, long stopExternalId) {
        // The screen is opened by the stop's database id under "registration_id", not by its
        // external id.
        Intent intent = new Intent(context, StopDetailRegistrationActivity.class);
        intent.putExtra("registration_id", stop(context, stopExternalId).getId());
        // setup() takes the activity through create, start and resume, so the tabs and pages exist
        // when this returns.
        StopDetailRegistrationActivity detail = Robolectric.buildActivity(StopDetailRegistrationActivity.class, intent).setup().get();
        TestSupport.idle();
        // what was started before (the dashboard) is no concern of these tests
        shadowOf(detail).clearNextStartedActivities();
        return detail;
    }

    /**
     * Collects the tab labels in their order.
     */
    private static List<String> tabTitles(Activity detail) {
        TabLayout tabs = detail.findViewById(R.id.stopTabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    /** Selects a tab and returns the page it shows. */
    private static ViewGroup page(Activity detail, int tab) {
        ((TabLayout) detail.findViewById(R.id.stopTabLayout)).getTabAt(tab).select();
        TestSupport.idle();
        return (ViewGroup) ((ViewGroup) detail.findViewById(R.id.stopContent)).getChildAt(0);
    }

    /** The input of a form widget, by the name it shows as hint or prompt. */
    private static View field(ViewGroup page, String name) {
        // Only direct children of the page are searched. A Spinner is matched by its prompt, and
        // any TextView, which includes EditText and CheckBox, by its hint. The first match wins,
        // and no match fails the test.
        for (int i = 0; i < page.getChildCount(); i++) {
            View view = page.getChildAt(i);
            CharSequence shown = view instanceof Spinner ? ((Spinner) view).getPrompt()
                    : view instanceof TextView ? ((TextView) view).getHint() : null;
            if (shown != null && name.contentEquals(shown)) {
                return view;
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Returns the first direct child of the given class and fails the test when there is none.
     */
    private static <T extends View> T first(ViewGroup page, Class<T> type) {
        for (int i = 0; i < page.getChildCount(); i++) {
            if (type.isInstance(page.getChildAt(i))) {
                return type.cast(page.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Reads each entry's value, not its label, so every item is expected to be a SpinnerElement.
     */
    private static List<String> choices(Spinner spinner) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            values.add(((SpinnerElement) spinner.getItemAtPosition(i)).getValue());
        }
        return values;
    }

    /** Selects the entry with the value, as a user's pick does (the listener runs on the next layout). */
    private static void select(Spinner spinner, String value) {
        // The index comes from the entry values, as choices() lists them.
        spinner.setSelection(choices(spinner).indexOf(value));
        layOut(spinner);
    }

    /** Lays the screen out at 480 x 800, as a phone's window does, and runs what that posts. */
    private static void layOut(View view) {
        // Both sizes are EXACTLY, so the root takes 480 x 800 whatever the layout asks for.
        view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.getRootView().layout(0, 0, 480, 800);
        TestSupport.idle();
    }

    private static void save(ViewGroup page) {
        // The button is searched in the given page, so it must be the page that is shown.
        page.findViewById(R.id.stopValueDetailSaveButton).performClick();
        TestSupport.idle();
    }
}
