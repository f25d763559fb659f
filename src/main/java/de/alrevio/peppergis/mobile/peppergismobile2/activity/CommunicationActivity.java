/*
 * Runs a four-tab screen for requests, messages, objections and area substitutions, and draws the
 * content of each tab from the local database into one shared content container. Each tab keeps
 * its current sub-view in its own enum field. Each show method swaps the layout through changeView
 * and records which sub-view and which object it drew, so refreshView can redraw the same screen
 * when the user returns to a tab. The back key uses those fields to step back one level. Camera
 * permission and picture results are routed by request code to listeners that the objection image
 * widget registers. Sync jobs and the message refresh job rebuild an overview only while that
 * overview is on screen.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.material.tabs.TabLayout;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.AbstractRequestViewWrapper;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.MessageJobRefreshActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.AreaSubstitutionDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.AreaSubstitutionDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaSubstitutionRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageAttachmentDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DiseaseCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.EquipmentCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HolidayCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionHistoryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionMainCauseDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionSubCauseDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.RemainFetchingCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.CommunicationRequest;
import de.alrevio.peppergis.mobile.peppergismobile2.job.MainService;
import de.alrevio.peppergis.mobile.peppergismobile2.job.activity.MessageActivityRefreshJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationAreaSubstitutionSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationMessageSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationRequestSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.ObjectionCauseSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.ObjectionSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.SyncJobServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.AreaSubstitutionResponseStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationMessageStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestRequestDateComparator;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ComparatorUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.DelivererType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ImageUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ObjectionHistoryStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PdfUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.SpinnerElement;
import de.alrevio.peppergis.mobile.peppergismobile2.widget.ImageCaptureWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Holder;
import org.ralsarix.util.datatypes.Tupel;

/**
 * Keeps all navigation state in plain instance fields and not in the saved instance state. The
 * sub-view fields are null until a show method sets them. refreshView reads a null sub-view as
 * OVERVIEW.
 */
public class CommunicationActivity extends AbstractBackActivity {

    /**
     * Intent extra key for a serializable Tab value that chooses the opening tab. When the extra
     * is missing, fillData opens REQUESTS.
     */
    public static final String TAB_KEY = "tab";

    /**
     * Intent extra key for the sub-view enum of the chosen tab. fillData casts it to that tab's
     * own enum, so it must match the tab: for example, a MessageView when TAB_KEY is MESSAGES. Any
     * other enum type throws ClassCastException. When the extra is missing, the tab opens its
     * overview.
     */
    public static final String VIEW_KEY = "view";

    /**
     * The four tab indices must match the order of the tabs in the TabLayout. Both fillData and
     * getCurrentTab translate between these positions and Tab values through them.
     */
    private static final int REQUEST_TAB_INDEX = 0;

    private static final int MESSAGE_TAB_INDEX = 1;

    private static final int OBJECTION_TAB_INDEX = 2;

    private static final int AREA_SUBSTITUTION_TAB_INDEX = 3;

    /**
     * Request code under which the objection image widget receives permission results through
     * onRequestPermissionsResult.
     */
    public static final int ALLOWS = 2;

    /**
     * Request code under which the objection image widget receives the camera result through
     * onActivityResult.
     */
    public static final int TAKE_PICTURE = 1;

    /**
     * The tab that refreshView last drew. It starts as null, so the first refreshView call always
     * draws something. Later calls draw only when the selected tab differs from it.
     */
    private Tab currentTab = null;

    private RequestView requestView;

    private MessageView messageView;

    private ObjectionView objectionView;

    private AreaSubstitutionView areaSubstitutionView;

    /**
     * Wrapper of the request form or request view now shown. refreshView reuses it to redraw NEW_2
     * and VIEW. Its onDestroy runs when a new request type replaces it and when the activity is
     * destroyed.
     */
    private AbstractRequestViewWrapper currentRequestView;

    /**
     * Request type used by refreshView to redraw the confirmation screen. showNewRequest2 and
     * showNewRequestConfirmation set it.
     */
    private CommunicationRequestType currentRequestType;

    /**
     * Ids of the messages in the order the overview table last drew them. reloadMessages compares
     * them with fresh data so it can skip rebuilding an unchanged table.
     */
    private List<Long> currentShownMessages;

    private CommunicationMessageDo currentMessage;

    /**
     * Scaled icon of the open message, kept so that a redraw through refreshView shows the same
     * bitmap without scaling it again.
     */
    private Bitmap currentMessageBitmap;

    private ImageCaptureWidget currentObjectionCaptureWidget;

    /**
     * Listener attached to currentObjectionCaptureWidget. It is kept so the next showObjection
     * call can detach it from the old widget before building the new view.
     */
    private ImageCaptureWidget.ImageChangeListener currentObjectionImageChangeListener;

    private ObjectionDo currentObjection;

    private AreaSubstitutionRequestDo currentAreaSubstitution;

    private DelivererType delivererType;

    /**
     * Permission-result listeners keyed by request code. A second registration under the same code
     * replaces the first.
     */
    private Map<Integer, ActivityCompat.OnRequestPermissionsResultCallback> permissionsResultCallbackMap = new HashMap<>();

    /**
     * Activity-result listeners keyed by request code. As with permissions, the latest
     * registration for a code wins.
     */
    private Map<Integer, PreferenceManager.OnActivityResultListener> activityResultListenerMap = new HashMap<>();

    /**
     * Callback handed to MessageActivityRefreshJob in onCreate, so the job can tell this screen
     * that messages may have changed.
     */
    private MessageJobRefreshActivity messageJobRefreshActivity = new MessageJobRefreshActivity() {

        @Override
        public void refresh(final MessageJobRefreshActivity.MessageRefreshObject refreshObject) {
            // Reacts only while the message overview is on screen. A single open message or
            // another tab is left alone, and refreshView or the back key draws fresh data later.
            if (currentTab==Tab.MESSAGES && messageView==MessageView.OVERVIEW) {
                // Posts the reload through runOnUiThread, so the table is changed on the UI thread
                // whatever thread calls refresh. The non-forced reload rebuilds rows only when the
                // list of message ids differs from the one already shown.
                runOnUiThread(() -> reloadMessages(false));
            }
        }

        @Override
        public boolean needsOpenCounts() {
            return false;
        }

    };

    /**
     * The four tabs, mapped to TabLayout positions through the *_TAB_INDEX constants.
     */
    public static enum Tab {

        REQUESTS,

        MESSAGES,

        OBJECTIONS,

        AREA_SUBSTITUTION;

    }

    /**
     * Stages of the request tab: the list (OVERVIEW), the type picker (NEW_1), the form for one
     * type (NEW_2), the screen after a form is done (CONFIRMATION), and the view of an existing
     * request (VIEW).
     */
    public static enum RequestView {

        OVERVIEW,

        NEW_1,

        NEW_2,

        CONFIRMATION,

        VIEW;

    }

    /**
     * Sub-views of the message tab: the list of messages, or one opened message.
     */
    public static enum MessageView {

        OVERVIEW,

        SINGLE;

    }

    /**
     * Sub-views of the objection tab: the list of objections awaiting the deliverer, or one
     * objection with its details.
     */
    public static enum ObjectionView {

        OVERVIEW,

        VIEW;

    }

    /**
     * Sub-views of the area substitution tab: the list, or one open request with its yes and no
     * buttons.
     */
    public static enum AreaSubstitutionView {

        OVERVIEW,

        SINGLE;

    }

    /**
     * Attaches this screen's refresh callback to MessageActivityRefreshJob through MainService. It
     * then reads the deliverer type of the stored user once, and showNewRequest1 later uses that
     * type to hide some request kinds.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainService.executeOnMainService(new MainService.MainServiceAction() {

            @Override
            public void execute(final MainService mainService) {
                final MessageActivityRefreshJob job = mainService.getJob(MessageActivityRefreshJob.class);
                job.setActiveActivity(messageJobRefreshActivity);
            }

        });
        // The DAO is released in finally, so it is freed even when getUserDo throws. Every DAO use
        // in this class follows the same open, use, release-in-finally pattern. When no user is
        // stored, delivererType stays null and every request kind is offered.
        MainDao dao = null;
        try {
            dao = MainDaoImpl.newInstance(this, true);
            final UserDo user = dao.getUserDo();
            delivererType = user!=null ? user.getDelivererType() : null;
        } finally {
            if (dao!=null) {
                dao.release();
            }
        }
    }

    /**
     * Installs the tab listener first, then selects the tab named in the intent, then draws it.
     * Selecting a tab calls refreshView, which rebuilds only when the tab really changed.
     */
    @Override
    protected void fillData(final Intent intent) {
        final TabLayout tabLayout = (TabLayout)findViewById(R.id.main);
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                refreshView();
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {}

        });
        // Serializable extras come back as the stored enum, so the cast holds as long as callers
        // put a Tab under TAB_KEY.
        Tab activityTab = (Tab)intent.getSerializableExtra(TAB_KEY);
        if (activityTab==null) {
            activityTab = Tab.REQUESTS;
        }
        // May be null. The matching sub-view field then stays null, and refreshView treats null as
        // OVERVIEW.
        final Enum view = (Enum)intent.getSerializableExtra(VIEW_KEY);
        final TabLayout.Tab tab;
        switch (activityTab) {
            case REQUESTS:
                tab = tabLayout.getTabAt(REQUEST_TAB_INDEX);
                requestView = (RequestView)view;
                break;
            case MESSAGES:
                tab = tabLayout.getTabAt(MESSAGE_TAB_INDEX);
                messageView = (MessageView)view;
                break;
            case OBJECTIONS:
                tab = tabLayout.getTabAt(OBJECTION_TAB_INDEX);
                objectionView = (ObjectionView)view;
                break;
            case AREA_SUBSTITUTION:
                tab = tabLayout.getTabAt(AREA_SUBSTITUTION_TAB_INDEX);
                areaSubstitutionView = (AreaSubstitutionView)view;
                break;
            default:
                throw new RuntimeException();
        }
        // Selecting the tab that is already selected (position 0 by default) does not call
        // onTabSelected, so the explicit refreshView below is needed to draw the first screen. If
        // onTabSelected did fire, the currentTab check stops a second draw.
        tab.select();
        refreshView();
    }

    /**
     * Removes the base layout's default ScrollView and inflates communication_main into its parent
     * in its place. The tab bar and the mainContent container therefore do not sit inside that
     * scroll view, and each layout put into the content area brings its own scrolling.
     */
    @Override
    protected void doScrollView() {
        final ScrollView sv = (ScrollView)findViewById(R.id.defaultScrollView);
        final ViewGroup parent = (ViewGroup)sv.getParent();
        parent.removeView(sv);
        getLayoutInflater().inflate(R.layout.communication_main, parent);
    }

    @Override
    protected int[] getElementIds() {
        return new int[] { R.layout.communication_main };
    }

    /**
     * Maps the selected TabLayout position back to a Tab. getSelectedTabPosition returns -1 when
     * no tab is selected, which reaches the default branch and throws.
     */
    private Tab getCurrentTab() {
        final TabLayout tabLayout = (TabLayout)findViewById(R.id.main);
        final Tab result;
        final int tabIndex = tabLayout.getSelectedTabPosition();
        switch (tabIndex) {
            case REQUEST_TAB_INDEX:
                result = Tab.REQUESTS;
                break;
            case MESSAGE_TAB_INDEX:
                result = Tab.MESSAGES;
                break;
            case OBJECTION_TAB_INDEX:
                result = Tab.OBJECTIONS;
                break;
            case AREA_SUBSTITUTION_TAB_INDEX:
                result = Tab.AREA_SUBSTITUTION;
                break;
            default:
                throw new RuntimeException();
        }
        return result;
    }

    /**
     * Draws the selected tab only when it differs from currentTab. Reselecting a tab or calling
     * this twice therefore never rebuilds the content or drops what the user typed. Single views
     * are redrawn from the saved current object. For example: open a message, switch to REQUESTS,
     * then back to MESSAGES. messageView is still SINGLE, so showSingleMessage redraws
     * currentMessage with currentMessageBitmap.
     */
    private void refreshView() {
        final Tab tab = getCurrentTab();
        if (tab!=currentTab) {
            switch (tab) {
                case REQUESTS:
                    final RequestView requestView1 = requestView==null ? RequestView.OVERVIEW : requestView;
                    switch (requestView1) {
                        case OVERVIEW:
                            showRequests();
                            break;
                        case NEW_1:
                            showNewRequest1();
                            break;
                        case NEW_2:
                            // Reuses the existing form wrapper instead of creating a new one, so
                            // the form comes back with the same wrapper object.
                            showNewRequest2(currentRequestView);
                            break;
                        case VIEW:
                            showRequest(currentRequestView);
                            break;
                        case CONFIRMATION:
                            showNewRequestConfirmation(currentRequestType);
                            break;
                        default:
                            break;
                    }
                    break;
                case MESSAGES:
                    final MessageView messageView1 = messageView==null ? MessageView.OVERVIEW : messageView;
                    switch (messageView1) {
                        case OVERVIEW:
                            showMessages();
                            break;
                        case SINGLE:
                            showSingleMessage(currentMessage, currentMessageBitmap);
                            break;
                        default:
                            break;
                    }
                    break;
                case OBJECTIONS:
                    final ObjectionView objectionView1 = objectionView==null ? ObjectionView.OVERVIEW : objectionView;
                    switch (objectionView1) {
                        case OVERVIEW:
                            showObjections();
                            break;
                        case VIEW:
                            showObjection(currentObjection);
                            break;
                        default:
                            break;
                    }
                    break;
                case AREA_SUBSTITUTION:
                    final AreaSubstitutionView areaSubstitutionView1 = areaSubstitutionView==null ? AreaSubstitutionView.OVERVIEW : areaSubstitutionView;
                    switch (areaSubstitutionView1) {
                        case SINGLE:
                            showAreaSubstituion(currentAreaSubstitution);
                            break;
                        case OVERVIEW:
                            showAreaSubstituions();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    throw new RuntimeException();
            }
            // Set only after drawing, so a throwing show method leaves currentTab unchanged and a
            // later refreshView tries again.
            currentTab = tab;
        }
    }

    /**
     * Lists every stored area substitution request as one row with its date, shortcut and delivery
     * round, plus a status image. The image comes from the request status, and for NEW requests
     * also from the response status. Only a NEW request whose response is still OPEN gets a click
     * handler that opens the yes/no view. For example, NEW with CONFIRMED shows the orange border
     * and cannot be clicked, while ALLOWED shows light green.
     */
    private void showAreaSubstituions() {
        final View view = changeView(R.layout.communication_area_substitution_overview);
        final TableLayout overviewTable = (TableLayout)view.findViewById(R.id.areaSubstitutionOverviewTable);
        List<AreaSubstitutionRequestDo> requests;
        AreaSubstitutionDao dao = null;
        try {
            dao = AreaSubstitutionDaoImpl.newInstance(this, true);
            // The list is read completely while the DAO is open. Rows are built after the DAO is
            // released.
            requests = dao.getAllAreaSubstitutionRequests();
        } finally {
            if (dao!=null) {
                dao.release();
            }
        }
        for (final AreaSubstitutionRequestDo request : requests) {
            // Each row is inflated without a parent and then added to the table, so every request
            // gets its own row view.
            final View row = getLayoutInflater().inflate(R.layout.communication_area_substitution_overview_entry, null);
            final TextView dateView = (TextView)row.findViewById(R.id.areaSubstitutionOverviewEntryDate);
            dateView.setText(FormUtil.formatDate(request.getDate()));
            final TextView textView = (TextView)row.findViewById(R.id.areaSubstitutionOverviewEntryText);
            textView.setText(request.getShortcut()+" ("+request.getDeliveryRound()+")");
            final Integer color;
            final boolean onClick;
            switch (request.getStatus()) {
                case NEW:
                    switch (request.getResponseStatus()) {
                        case CONFIRMED:
                            onClick = false;
                            color = R.drawable.orange_rounded_corner_border;
                            break;
                        case OPEN:
                            onClick = true;
                            color = R.drawable.light_blue_rounded_corner_border;
                            break;
                        case REJECTED:
                            onClick = false;
                            color = R.drawable.dark_red_rounded_corner_border;
                            break;
                        default:
                            color = null;
                            onClick = false;
                            break;
                    }
                    break;
                case ALLOWED:
                    onClick = false;
                    color = R.drawable.light_green_rounded_corner_border;
                    break;
                case CANCELED:
                case REJECTED:
                    onClick = false;
                    color = R.drawable.dark_red_rounded_corner_border;
                    break;
                default:
                    onClick = false;
                    color = null;
                    break;
            }
            final ImageView statusView = (ImageView)row.findViewById(R.id.areaSubstitutionOverviewEntryStatus);
            statusView.setImageResource(color);
            if (onClick) {
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        showAreaSubstituion(request);
                    }

                });
            }
            overviewTable.addView(row);
        }
        // Recorded after the table is filled so that refreshView and the back key know the
        // overview is showing.
        areaSubstitutionView = AreaSubstitutionView.OVERVIEW;
    }

    /**
     * Shows one area substitution request with its date, shortcut and area name, and delivery
     * round. Both buttons store a response through changeAreaSubstitutionStatus and then rebuild
     * the overview from the database. For example, pressing yes stores CONFIRMED, so the rebuilt
     * row shows orange and is no longer clickable.
     */
    private void showAreaSubstituion(final AreaSubstitutionRequestDo request) {
        final View view = changeView(R.layout.communication_area_substitution_view);
        final TextView dateView = (TextView)view.findViewById(R.id.areaSubstitutionViewDate);
        dateView.setText(FormUtil.formatDate(request.getDate()));
        final TextView areaView = (TextView)view.findViewById(R.id.areaSubstitutionViewArea);
        areaView.setText(request.getShortcut()+" - "+request.getAreaName());
        final TextView roundView = (TextView)view.findViewById(R.id.areaSubstitutionViewDeliveryRound);
        roundView.setText(request.getDeliveryRound());
        final TextView noButton = (TextView)view.findViewById(R.id.areaSubstitutionViewNoButton);
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                changeAreaSubstitutionStatus(request, AreaSubstitutionResponseStatus.REJECTED);
                showAreaSubstituions();
            }

        });
        final TextView yesButton = (TextView)view.findViewById(R.id.areaSubstitutionViewYesButton);
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                changeAreaSubstitutionStatus(request, AreaSubstitutionResponseStatus.CONFIRMED);
                showAreaSubstituions();
            }

        });
        // Stores the request so that refreshView can redraw this view after a tab switch.
        areaSubstitutionView = AreaSubstitutionView.SINGLE;
        currentAreaSubstitution = request;
    }

    /**
     * Sets the response status on the object passed in and then saves it with saveOrUpdate. The
     * caller's own reference therefore already carries the new status.
     */
    private void changeAreaSubstitutionStatus(final AreaSubstitutionRequestDo request, final AreaSubstitutionResponseStatus responseStatus) {
        AreaSubstitutionDao dao = null;
        try {
            dao = AreaSubstitutionDaoImpl.newInstance(this, false);
            request.setResponseStatus(responseStatus);
            dao.saveOrUpdate(request);
        } finally {
            if (dao!=null) {
                dao.release();
            }
        }
    }

    /**
     * Builds the detail view of one objection: dates, one or two type rows, address, person and
     * company name, cause, sub cause and description from the newest history entry, a button for a
     * new history entry, and the image widget. The listener is first removed from the previous
     * widget, so image changes there no longer save into the previously shown objection.
     */
    private void showObjection(final ObjectionDo objection) {
        if (currentObjectionCaptureWidget!=null) {
            currentObjectionCaptureWidget.removeImageChangeListener(currentObjectionImageChangeListener);
        }
        final View view = changeView(R.layout.communication_objection_view);
        final TextView datumText = (TextView)view.findViewById(R.id.objectionViewObjectionDate);
        final TextView ereignisdatumText = (TextView)view.findViewById(R.id.objectionViewIncidentDate);
        final View typView1 = view.findViewById(R.id.objectionViewType1);
        final TextView typCaptionText1 = (TextView)view.findViewById(R.id.objectionViewTypeCaption1);
        final TextView typValueText1 = (TextView)view.findViewById(R.id.objectionViewTypeValue1);
        final View typView2 = view.findViewById(R.id.objectionViewType2);
        final TextView typCaptionText2 = (TextView)view.findViewById(R.id.objectionViewTypeCaption2);
        final TextView typValueText2 = (TextView)view.findViewById(R.id.objectionViewTypeValue2);
        final TextView addressText = (TextView)view.findViewById(R.id.objectionViewAddressText);
        final TextView causeText = (TextView)view.findViewById(R.id.objectionViewCause);
        final TextView subCauseText = (TextView)view.findViewById(R.id.objectionViewSubCause);
        final TextView descriptionText = (TextView)view.findViewById(R.id.objectionViewDescription);
        final View representiveView = view.findViewById(R.id.objectionViewPersonalNameView);
        final TextView representiveText = (TextView)view.findViewById(R.id.objectionViewPersonalNameText);
        final View companyView = view.findViewById(R.id.objectionViewCompanyNameView);
        final TextView companyText = (TextView)view.findViewById(R.id.objectionViewCompanyNameText);
        final View newEntryView = view.findViewById(R.id.objectionViewNewEntry);
        final ImageCaptureWidget imageWidget = (ImageCaptureWidget)view.findViewById(R.id.objectionImage);
        // Stored before the listener is created, because the image change listener reads the
        // widget through this field.
        currentObjectionCaptureWidget = imageWidget;
        datumText.setText(FormUtil.formatDate(objection.getObjectionDate()));
        ereignisdatumText.setText(FormUtil.formatDate(objection.getIncidentDate()));
        String object1Caption;
        String object1Value;
        String object2Caption;
        String object2Value;
        // Chooses the captions and values of the two type rows. STOP is the only type that fills
        // both, with the stop name and the tour name. DISTRIBUTION_ORDER, SUBSCRIPTION and LETTER
        // show their number. INSERT, LEAFLET and PACKAGE_FINDING show a caption with an empty
        // value. Any other type leaves both captions null, which hides both rows below.
        switch (objection.getType()) {
            case DISTRIBUTION_ORDER:
                object1Caption = getResources().getString(R.string.distributionOrder);
                object1Value = StringUtil.nullToEmpty(objection.getDistributionOrderNumber());
                object2Caption = null;
                object2Value = null;
                break;
            case STOP:
                object1Caption = getResources().getString(R.string.poi);
                object1Value = StringUtil.nullToEmpty(objection.getStopName());
                object2Caption = getResources().getString(R.string.tour);
                object2Value = StringUtil.nullToEmpty(objection.getTourName());
                break;
            case SUBSCRIPTION:
                object1Caption = getResources().getString(R.string.subscription);
                object1Value = StringUtil.nullToEmpty(objection.getSubscriptionNumber());
                object2Caption = null;
                object2Value = null;
                break;
            case LETTER:
                object1Caption = getResources().getString(R.string.letter);
                object1Value = StringUtil.nullToEmpty(objection.getLetterNumber());
                object2Caption = null;
                object2Value = null;
                break;
            case INSERT:
                object1Caption = getResources().getString(R.string.insert);
                object1Value = "";
                object2Caption = null;
                object2Value = null;
                break;
            case LEAFLET:
                object1Caption = getResources().getString(R.string.leaflet);
                object1Value = "";
                object2Caption = null;
                object2Value = null;
                break;
            case PACKAGE_FINDING:
                object1Caption = getResources().getString(R.string.packageFinding);
                object1Value = "";
                object2Caption = null;
                object2Value = null;
                break;
            default:
                object1Caption = null;
                object1Value = null;
                object2Caption = null;
                object2Value = null;
                break;
        }
        // Joins first and last name and trims the result, so a missing part leaves no stray space.
        // For example, a null first name and a last name of "Smith" give " Smith", which becomes
        // "Smith". When both are missing, the string is blank and the row is hidden.
        final String representiveName = (StringUtil.nullToEmpty(objection.getFirstName())+" "+StringUtil.nullToEmpty(objection.getLastName())).trim();
        final String companyName = StringUtil.nullToEmpty(objection.getCompanyName()).trim();
        if (object1Caption==null) {
            typView1.setVisibility(View.GONE);
        } else {
            typView1.setVisibility(View.VISIBLE);
            typCaptionText1.setText(object1Caption);
            typValueText1.setText(object1Value);
        }
        if (object2Caption==null) {
            typView2.setVisibility(View.GONE);
        } else {
            typView2.setVisibility(View.VISIBLE);
            typCaptionText2.setText(object2Caption);
            typValueText2.setText(object2Value);
        }
        // The address lines come back as a list. The TextView is given exactly that many lines, so
        // three lines of address fill three lines of height.
        final List<String> addressLines = FormUtil.formatAddress(objection.getCountry(), objection.getPostcode(), objection.getCity(), objection.getDistrict(), objection.getStreet(),
            objection.getHousenumber(), objection.getHousenumberExtension());
        addressText.setLines(addressLines.size());
        addressText.setText(StringUtil.implode(addressLines, "\n"));
        if (StringUtil.isBlank(representiveName)) {
            representiveView.setVisibility(View.GONE);
            representiveText.setText("");
        } else {
            representiveView.setVisibility(View.VISIBLE);
            representiveText.setText(representiveName);
        }
        if (StringUtil.isBlank(companyName)) {
            companyView.setVisibility(View.GONE);
            companyText.setText("");
        } else {
            companyView.setVisibility(View.VISIBLE);
            companyText.setText(companyName);
        }
        final String causeStr;
        final String subCauseStr;
        final String descriptionStr;
        // Cause, sub cause and description come from the history entry with the latest date. With
        // no history at all, all three are empty and their rows are hidden.
        final ObjectionHistoryDo last = getLastHistoryEntry(objection);
        if (last!=null) {
            descriptionStr = StringUtil.nullToEmpty(last.getDescription());
            final String causeValue = last.getCauseValue();
            if (causeValue==null) {
                causeStr = "";
                subCauseStr = "";
            } else {
                // The cause value of the history entry is the key into the cause map. The label is
                // the main cause's value, or its name when the value is blank. The sub cause is
                // looked up only in that main cause's own sub-map. A missing key at any step gives
                // an empty string, which hides the row.
                final Map<String, Tupel<ObjectionMainCauseDo, Map<String, ObjectionSubCauseDo>>> map = getCauseMap();
                final Tupel<ObjectionMainCauseDo, Map<String, ObjectionSubCauseDo>> causeTupel = map.get(causeValue);
                if (causeTupel==null) {
                    causeStr = "";
                    subCauseStr = "";
                } else {
                    final ObjectionMainCauseDo cause = causeTupel.getElement1();
                    String s = StringUtil.nullToEmpty(cause.getValue());
                    if (StringUtil.isBlank(s)) {
                        s = StringUtil.nullToEmpty(cause.getName());
                    }
                    causeStr = s;
                    final String subCauseValue = last.getSubCauseValue();
                    if (subCauseValue==null) {
                        subCauseStr = "";
                    } else {
                        final Map<String, ObjectionSubCauseDo> subCauseMap = causeTupel.getElement2();
                        final ObjectionSubCauseDo subCause = subCauseMap.get(subCauseValue);
                        if (subCause==null) {
                            subCauseStr = "";
                        } else {
                            s = StringUtil.nullToEmpty(subCause.getValue());
                            if (StringUtil.isBlank(s)) {
                                s = StringUtil.nullToEmpty(subCause.getName());
                            }
                            subCauseStr = s;
                        }
                    }
                }
            }
        } else {
            causeStr = "";
            subCauseStr = "";
            descriptionStr = "";
        }
        final View causeView = view.findViewById(R.id.objectionViewCauseView);
        if (StringUtil.isBlank(causeStr)) {
            causeView.setVisibility(View.GONE);
            causeText.setText("");
        } else {
            causeView.setVisibility(View.VISIBLE);
            causeText.setText(causeStr);
        }
        final View subCauseView = view.findViewById(R.id.objectionViewSubCauseView);
        if (StringUtil.isBlank(subCauseStr)) {
            subCauseView.setVisibility(View.GONE);
            subCauseText.setText("");
        } else {
            subCauseView.setVisibility(View.VISIBLE);
            subCauseText.setText(subCauseStr);
        }
        if (StringUtil.isBlank(descriptionStr)) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setVisibility(View.VISIBLE);
            // Wraps the description through makeAutoBreaks with 30 and sizes the TextView to the
            // number of line breaks plus one. For example, a result with two '\n' gets 3 lines.
            final String s = StringUtil.makeAutoBreaks(descriptionStr, 30);
            descriptionText.setLines(StringUtil.countChar(s, '\n')+1);
            descriptionText.setText(s);
        }
        // Opens a dialog for a deliverer reply to this objection.
        newEntryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                createNewObjectionHistoryEntry(objection);
            }

        });
        // Registers this widget for both request codes. Because the maps replace by key,
        // permission and camera results always reach the widget of the objection now shown. The
        // request codes are given to the widget so that its own requests use the same codes.
        registerRequestPermissionResultListener(ALLOWS, currentObjectionCaptureWidget);
        registerActivityResult(TAKE_PICTURE, currentObjectionCaptureWidget::onCaptureResult);
        currentObjectionCaptureWidget.setAllowsRequestCode(ALLOWS);
        currentObjectionCaptureWidget.setTakePictureRequestCode(TAKE_PICTURE);
        currentObjectionCaptureWidget.setActivity(this);
        // Loads the stored image only when it has bytes. A null or empty array leaves the widget
        // as it was inflated.
        final byte[] imageBytes = objection.getImage();
        if (imageBytes!=null && imageBytes.length>0) {
            currentObjectionCaptureWidget.setImage(imageBytes);
        }
        // Each image change is written to the objection at once: the widget's image is stored, the
        // image-changed flag is set, and the objection is saved.
        currentObjectionImageChangeListener = new ImageCaptureWidget.ImageChangeListener() {

            @Override
            public void imageChanged() {
                ObjectionDao dao = null;
                try {
                    dao = ObjectionDaoImpl.newInstance(CommunicationActivity.this, false);
                    objection.setImage(currentObjectionCaptureWidget.getImage());
                    objection.setImageChanged(true);
                    dao.saveOrUpdate(objection);
                } finally {
                    if (dao!=null) {
                        dao.release();
                    }
                }
            }

        };
        currentObjectionCaptureWidget.addImageChangeListener(currentObjectionImageChangeListener);
        // Recorded so that refreshView can redraw this objection after a tab switch, and the back
        // key returns to the overview.
        objectionView = ObjectionView.VIEW;
        currentObjection = objection;
    }

    /**
     * Opens a dialog with a transparent window background and a free text field. Pressing the
     * check view saves the text as a new history entry, closes the dialog and shows the objection
     * overview again.
     */
    private void createNewObjectionHistoryEntry(final ObjectionDo objection) {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.communication_objection_newentry_dialog);
        final EditText description = (EditText)dialog.findViewById(R.id.objectionNewEntryDescription);
        final View okButton = dialog.findViewById(R.id.objectionNewEntryCheck);
        final Map<String, Tupel<ObjectionMainCauseDo, Map<String, ObjectionSubCauseDo>>> map = getCauseMap();
        final List<SpinnerElement> causes = new ArrayList<>(map.size()+1);
        causes.add(new SpinnerElement(null, ""));
        for (final Tupel<ObjectionMainCauseDo, Map<String, ObjectionSubCauseDo>> tupel : map.values()) {
            final ObjectionMainCauseDo mainCause = tupel.getElement1();
            final String name = mainCause.getName();
            final String value = mainCause.getValue();
            causes.add(new SpinnerElement(value, StringUtil.isBlank(value) ? StringUtil.nullToEmpty(name) : value));
        }
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The overview is drawn after saving. The new entry becomes the newest history,
                // and its status is not CLARIFICATION_DELIVERER, so this objection usually
                // disappears from the list.
                saveNewObjectionHistoryEntry(objection, description.getText().toString());
                dialog.dismiss();
                showObjections();
            }

        });
        final TextView responseHeader = (TextView)dialog.findViewById(R.id.objectionNewEntryResponseHeader);
        responseHeader.setText(responseHeader.getText().toString()+StringUtil.multiply(" ", 30));
        dialog.show();
    }

    /**
     * Adds a history entry with status CLARIFICATION_CONTROLLER. It copies cause and sub cause
     * from the latest entry and appends the reply to the earlier description. For example, a
     * previous description "A" and the text "B" give "A", a blank line, the responseOfDeliverer
     * label, ": B". If both are blank, the result is "\n\n", which trims to an empty description.
     * The entry is saved and the objection sync job runs right after.
     */
    private void saveNewObjectionHistoryEntry(final ObjectionDo objection, final String text) {
        // Read before this method opens its own DAO, because getLastHistoryEntry opens and
        // releases a DAO of its own.
        final ObjectionHistoryDo last = getLastHistoryEntry(objection);
        ObjectionDao dao = null;
        try {
            dao = ObjectionDaoImpl.newInstance(this, true);
            String description;
            String causeValue;
            String subCauseValue;
            if (last!=null) {
                causeValue = last.getCauseValue();
                subCauseValue = last.getSubCauseValue();
                description = last.getDescription();
            } else {
                causeValue = null;
                subCauseValue = null;
                description = null;
            }
            // A blank reply adds no label, so only the old description is kept after trimming.
            description = (StringUtil.isBlank(description) ? "" : description)+"\n\n"+(StringUtil.isBlank(text)
                    ? ""
                    : getResources().getString(R.string.responseOfDeliverer)+": "+text);
            description = description.trim();
            // Dated now, so the new entry wins the by-date search in getLastHistoryEntry as long
            // as no stored entry has a later date.
            final ObjectionHistoryDo history = new ObjectionHistoryDo(null, null, new Date(), ObjectionHistoryStatus.CLARIFICATION_CONTROLLER, description, causeValue, subCauseValue,
                objection, false);
            dao.saveOrUpdate(history);
            // Runs after saveOrUpdate, so the sync job can see the new entry.
            new ObjectionSyncJob().executeImmediate(this, null, true);
        } finally {
            if (dao!=null) {
                dao.release();
            }
        }
    }

    /**
     * Copies the objection's histories into a list and picks the one with the greatest date
     * through ComparatorUtil.findMax. Callers handle a null result as having no history. The
     * comparator calls getDate().compareTo, so every history entry needs a non-null date.
     */
    private ObjectionHistoryDo getLastHistoryEntry(final ObjectionDo objection) {
        ObjectionDao dao = null;
        try {
            dao = ObjectionDaoImpl.newInstance(this, true);
            final List<ObjectionHistoryDo> historys = new ArrayList<>(objection.getHistories(dao));
            final ObjectionHistoryDo last = ComparatorUtil.findMax(historys, new Comparator<ObjectionHistoryDo>() {

                @Override
                public int compare(final ObjectionHistoryDo obj1, final ObjectionHistoryDo obj2) {
                    return obj1.getDate().compareTo(obj2.getDate());
                }

            });
            return last;
        } finally {
            if (dao!=null) {
                dao.release();
            }
        }
    }

    /**
     * Builds a map from main cause value to a pair of the main cause and its own sub-causes, keyed
     * by sub-cause value. LinkedHashMap keeps the database order by sort_order, and each sub-map
     * keeps the order of getSubCauses. If two causes share a value, the later one replaces the
     * earlier one under that key. The map is read fresh from the database on every call.
     */
    private Map<String, Tupel<ObjectionMainCauseDo, Map<String, ObjectionSubCauseDo>>> getCauseMap() {
        final Map<String, Tupel<ObjectionMainCauseDo, Map<String, ObjectionSubCauseDo>>> map = new LinkedHashMap<>();
        ObjectionDao dao = null;
        try {
            dao = ObjectionDaoImpl.newInstance(this, true);
            for (final ObjectionMainCauseDo mainCause : dao.fetchAll(ObjectionMainCauseDo.class, "sort_order")) {
                final Map<String, ObjectionSubCauseDo> subMap = new LinkedHashMap<>();
                mainCause.getSubCauses(dao).forEach(subCause->subMap.put(subCause.getValue(), subCause) );
                map.put(mainCause.getValue(), new Tupel<ObjectionMainCauseDo, Map<String, ObjectionSubCauseDo>>(mainCause, subMap));
            }
        } finally {
            if (dao!=null) {
                dao.release();
            }
        }
        return map;
    }

    /**
     * Lists objections ordered by objection date, and shows only those whose newest history entry
     * has status CLARIFICATION_DELIVERER. Each row shows incident date, city and street, with a
     * light green border once viewed and dark red before. A click marks the objection viewed and
     * opens it.
     */
    private void showObjections() {
        final View view = changeView(R.layout.communication_objections_overview);
        final TableLayout overviewTable = (TableLayout)view.findViewById(R.id.objectionOverviewTable);
        List<ObjectionDo> objections;
        ObjectionDao dao = null;
        try {
            dao = ObjectionDaoImpl.newInstance(this, true);
            objections = dao.fetchAll(ObjectionDo.class, "objection_date");
        } finally {
            if (dao!=null) {
                dao.release();
            }
        }
        for (final ObjectionDo objection : objections) {
            // Looks up the newest history entry for each objection. Each lookup opens and releases
            // its own DAO.
            final ObjectionHistoryDo lastHistoryDo = getLastHistoryEntry(objection);
            boolean add = false;
            if (lastHistoryDo!=null && lastHistoryDo.getStatus()==ObjectionHistoryStatus.CLARIFICATION_DELIVERER) {
                add = true;
            }
            if (add) {
                final View row = getLayoutInflater().inflate(R.layout.communication_objection_overview_entry, null);
                final TextView dateView = (TextView)row.findViewById(R.id.objectionOverviewEntryDate);
                dateView.setText(new StringBuilder(FormUtil.formatDate(objection.getIncidentDate())).append(", ").append(StringUtil.nullToEmpty(objection.getCity())).append(", ")
                    .append(StringUtil.nullToEmpty(objection.getStreet())).toString());
                final int color = objection.getViewed() ? R.drawable.light_green_rounded_corner_border : R.drawable.dark_red_rounded_corner_border;
                final ImageView statusView = (ImageView)row.findViewById(R.id.objectionOverviewEntryStatus);
                statusView.setImageResource(color);
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        // Marks the objection before opening it. The overview is rebuilt from the
                        // database on return, so the row then shows as viewed.
                        setObjectionViewed(objection);
                        showObjection(objection);
                    }

                });
                overviewTable.addView(row);
            }
        }
        objectionView = ObjectionView.OVERVIEW;
    }

    /**
     * Writes only when the flag is not yet set, so opening an already viewed objection causes no
     * database write.
     */
    private void setObjectionViewed(final ObjectionDo objection) {
        if (!objection.getViewed()) {
            ObjectionDao dao = null;
            try {
                dao = ObjectionDaoImpl.newInstance(this, true);
                objection.setViewed(true);
                dao.saveOrUpdate(objection);
            } finally {
                if (dao!=null) {
                    dao.release();
                }
            }
        }
    }

    /**
     * Always forces the reload. The table was just inflated empty, and a non-forced reload with
     * unchanged ids would leave it empty.
     */
    private synchronized void showMessages() {
        changeView(R.layout.communication_messages_overview);
        reloadMessages(true);
        messageView = MessageView.OVERVIEW;
    }

    /**
     * Fills the message table from the database. Attachments of every message are fetched while
     * the DAO is still open. addSingleMessageAttachments later calls getAttachments with null
     * instead of a DAO.
     */
    private void reloadMessages(final boolean force) {
        final TableLayout table = (TableLayout)findViewById(R.id.messagesOverviewTable);
        List<CommunicationMessageDo> messages;
        CommunicationDao dao = null;
        try {
            dao = CommunicationDaoImpl.newInstance(this, true);
            messages = dao.fetchAllMessages();
            for (final CommunicationMessageDo message : messages) {
                message.getAttachments(dao);
            }
        } finally {
            if (dao!=null) {
                dao.release();
            }
        }
        // The table is rebuilt when forced, when nothing was drawn yet, when the count differs, or
        // when any id differs at the same position. For example, shown ids [5, 7] against new ids
        // [5, 8] differ at the second place, so the table is rebuilt. Reordering alone, such as
        // [7, 5], also counts as a change.
        boolean changed = force;
        if (!changed) {
            if (currentShownMessages==null || currentShownMessages.size()!=messages.size()) {
                changed = true;
            } else {
                final Iterator<Long> iteratorIds = currentShownMessages.iterator();
                final Iterator<CommunicationMessageDo> iteratorMessages = messages.iterator();
                while (iteratorMessages.hasNext()) {
                    final CommunicationMessageDo message = iteratorMessages.next();
                    // Safe to advance without a check: this branch is reached only when both lists
                    // have the same size.
                    final Long id = iteratorIds.next();
                    // EqualsBuilder compares the two Long ids by value and treats two nulls as
                    // equal.
                    if (!new EqualsBuilder().append(id, message.getId()).isEquals()) {
                        changed = true;
                        break;
                    }
                }
            }
        }
        if (changed) {
            table.removeAllViews();
            // Recorded in the same order as the rows, so the next comparison lines up position by
            // position.
            currentShownMessages = new ArrayList<>(messages.size());
            for (final CommunicationMessageDo message : messages) {
                currentShownMessages.add(message.getId());
                final ImageView imgView;
                final View row = getLayoutInflater().inflate(R.layout.communication_message_overview_entry, null);
                final Bitmap bitmap;
                imgView = (ImageView)row.findViewById(R.id.messageOverviewEntryImage);
                final byte[] icon = message.getIcon();
                // Scales the stored icon to 64 by 64. The image view is hidden when there is no
                // icon or when scaling returns null.
                if (icon!=null && icon.length>0) {
                    final Bitmap scaled = ImageUtil.getScaledBitmap(icon, 64, 64);
                    if (scaled!=null) {
                        bitmap = scaled;
                        imgView.setImageBitmap(bitmap);
                        addBitmap(bitmap);
                    } else {
                        bitmap = null;
                    }
                } else {
                    bitmap = null;
                }
                if (bitmap==null) {
                    imgView.setVisibility(View.GONE);
                } else {
                    imgView.setVisibility(View.VISIBLE);
                }
                final TextView titleView = (TextView)row.findViewById(R.id.messageOverviewEntryTitle);
                titleView.setText(StringUtil.nullToEmpty(message.getTitle()));
                final TextView dateView = (TextView)row.findViewById(R.id.messageOverviewEntryDate);
                dateView.setText(FormUtil.formatDateTimeEntry(message.getDate()));
                final Integer color;
                final CommunicationMessageStatus status = message.getStatus();
                // OPEN messages get a dark red border and VIEWED messages a light green one.
                switch (status) {
                    case OPEN:
                        color = R.drawable.dark_red_rounded_corner_border;
                        break;
                    case VIEWED:
                        color = R.drawable.light_green_rounded_corner_border;
                        break;
                    default:
                        color = null;
                        break;
                }
                final ImageView statusView = (ImageView)row.findViewById(R.id.messageOverviewEntryStatus);
                statusView.setImageResource(color);
                // The row passes its own scaled bitmap to the single view. The status image on the
                // row changes only when the overview is rebuilt, which happens when the user goes
                // back through showMessages.
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        setMessageViewed(message);
                        showSingleMessage(message, bitmap);
                    }

                });
                table.addView(row);
            }
        }
    }

    /**
     * Saves only when the status is not yet VIEWED, so opening a message twice writes once.
     */
    private void setMessageViewed(final CommunicationMessageDo message) {
        if (message.getStatus()!=CommunicationMessageStatus.VIEWED) {
            CommunicationDao dao = null;
            try {
                dao = CommunicationDaoImpl.newInstance(this, true);
                message.setStatus(CommunicationMessageStatus.VIEWED);
                dao.saveOrUpdate(message);
            } finally {
                if (dao!=null) {
                    dao.release();
                }
            }
        }
    }

    /**
     * Shows one message with its icon when a bitmap is given, its date and title, its HTML
     * content, and its attachments. The content is loaded into a WebView with JavaScript enabled
     * and an empty base URL. Null content leaves the WebView blank. The back view returns to the
     * overview.
     */
    private void showSingleMessage(final CommunicationMessageDo message, final Bitmap bitmap) {
        final View view = changeView(R.layout.communication_messages_single_message);
        if (bitmap!=null) {
            final ImageView iconView = (ImageView)view.findViewById(R.id.messagesSingleMessageIcon);
            iconView.setImageBitmap(bitmap);
        }
        final TextView dateView = (TextView)view.findViewById(R.id.messagesSingleMessageDate);
        dateView.setText(FormUtil.formatDateTimeEntry(message.getDate()));
        final TextView titleView = (TextView)view.findViewById(R.id.messagesSingleMessageTitle);
        titleView.setText(StringUtil.nullToEmpty(message.getTitle()));
        final String content = message.getContent();
        if (content!=null) {
            final WebView contentView = (WebView)view.findViewById(R.id.messagesSingleMessageContent);
            contentView.getSettings().setJavaScriptEnabled(true);
            contentView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
        }
        addSingleMessageAttachments(message, view);
        final View backView = view.findViewById(R.id.messagesSingleMessageOverviewBack);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                showMessages();
            }

        });
        // Message and bitmap are stored so that refreshView can redraw this message after a tab
        // switch.
        messageView = MessageView.SINGLE;
        currentMessage = message;
        currentMessageBitmap = bitmap;
    }

    /**
     * Adds one row per attachment, sorted by name, with a null name sorted as an empty string. A
     * click opens the content by MIME type prefix: for example, "image/png" goes to
     * ImageUtil.showImage and "application/pdf" to PdfUtil.showPdf. Any other type does nothing. A
     * null type counts as empty and also does nothing.
     */
    private void addSingleMessageAttachments(final CommunicationMessageDo message, final View view) {
        final List<CommunicationMessageAttachmentDo> set = new ArrayList<>(message.getAttachments(null));
        final List<CommunicationMessageAttachmentDo> list = new ArrayList<>(set);
        Collections.sort(list, new Comparator<CommunicationMessageAttachmentDo>() {

            @Override
            public int compare(final CommunicationMessageAttachmentDo a1, final CommunicationMessageAttachmentDo a2) {
                return StringUtil.nullToEmpty(a1.getName()).compareTo(StringUtil.nullToEmpty(a2.getName()));
            }

        });
        final TableLayout table = (TableLayout)view.findViewById(R.id.messagesSingleTable);
        for (final CommunicationMessageAttachmentDo attachment :list) {
            final View attachmentView = getLayoutInflater().inflate(R.layout.communication_messages_single_message_attachment_row, null);
            final TextView nameView = (TextView)attachmentView.findViewById(R.id.messagesSingleMessageAttachmentText);
            nameView.setText(StringUtil.nullToEmpty(attachment.getName()));
            final View linkView = attachmentView.findViewById(R.id.messagesSingleMessageAttachmentView);
            linkView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final String type = StringUtil.nullToEmpty(attachment.getType());
                    if (type.startsWith("image")) {
                        ImageUtil.showImage(attachment.getContent(), CommunicationActivity.this);
                    } else if (type.startsWith("application/pdf")) {
                        PdfUtil.showPdf(attachment.getContent(), CommunicationActivity.this);
                    }
                }

            });
            table.addView(attachmentView);
        }
    }

    /**
     * Collects all five request kinds into one set ordered by request date and draws one row each,
     * with a type label and a status border. Open requests get orange, accepted dark green and
     * denied dark red. A row click opens the request, and the new-registration view opens the type
     * picker. A TreeSet keeps only one of any two requests that its comparator ranks as equal.
     */
    public synchronized void showRequests() {
        final View view = changeView(R.layout.communication_requests_overview, R.id.requestScroll, null);
        final TableLayout table = (TableLayout)view.findViewById(R.id.requestOverviewTable);
        final SortedSet<CommunicationRequest> requests = new TreeSet<>(CommunicationRequestRequestDateComparator.INSTANCE);
        CommunicationDao dao = null;
        try {
            dao = CommunicationDaoImpl.newInstance(this, true);
            requests.addAll(dao.fetchAllHolidayCommunicationRequests());
            requests.addAll(dao.fetchAllDiseaseCommunicationRequests());
            final List<CorrectionCommunicationRequestDo> correctionRequests = new ArrayList<>(dao.fetchAllCorrectionCommunicationRequests());
            // dao is assigned inside try and so is not effectively final. This final copy is what
            // lets the lambda use it.
            final CommunicationDao correctionDao = dao;
            // Loads the break times of each correction request while the DAO is still open, before
            // the list goes into the set.
            correctionRequests.forEach(request->request.getCorrectionCommunicationRequestBreakTimes(correctionDao));
            requests.addAll(correctionRequests);
            requests.addAll(dao.fetchAll(EquipmentCommunicationRequestDo.class, "request_date"));
            requests.addAll(dao.fetchAll(RemainFetchingCommunicationRequestDo.class, "request_date"));
        } finally {
            if (dao!=null) {
                dao.release();
            }
        }
        // Logs the count after merging into the set, so requests the comparator ranked as equal
        // are counted once.
        Logger.info(CommunicationActivity.class, "Request-Count: "+requests.size());
        for (final CommunicationRequest request : requests) {
            final View row = getLayoutInflater().inflate(R.layout.communication_request_overview_entry, null);
            final TextView dateView = (TextView)row.findViewById(R.id.requestOverviewEntryDate);
            dateView.setText(FormUtil.formatDate(request.getRequestDate()));
            final TextView typeView = (TextView)row.findViewById(R.id.requestOverviewEntryType);
            String type;
            // The row label comes from the concrete class. A request of any other class is
            // labelled "?".
            if (request instanceof HolidayCommunicationRequestDo) {
                type = getResources().getString(R.string.requestTypeHoliday);
            } else if (request instanceof DiseaseCommunicationRequestDo) {
                type = getResources().getString(R.string.requestTypeDisease);
            } else if (request instanceof CorrectionCommunicationRequestDo) {
                type = getResources().getString(R.string.requestTypeCorrection);
            } else if (request instanceof EquipmentCommunicationRequestDo) {
                type = getResources().getString(R.string.loanObject);
            } else if (request instanceof RemainFetchingCommunicationRequestDo) {
                type = getResources().getString(R.string.remainFetching);
            } else {
                type = "?";
            }
            typeView.setText(type);
            final Integer color;
            switch (request.getStatus()) {
                case OPEN:
                    color = R.drawable.orange_rounded_corner_border;
                    break;
                case ACCEPTED:
                    color = R.drawable.dark_green_rounded_corner_border;
                    break;
                case DENIED:
                    color = R.drawable.dark_red_rounded_corner_border;
                    break;
                default:
                    color = null;
                    break;
            }
            final ImageView statusView = (ImageView)row.findViewById(R.id.requestOverviewEntryStatus);
            statusView.setImageResource(color);
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    showRequest(request);
                }

            });
            table.addView(row);
        }
        final View addView = view.findViewById(R.id.requestOverviewNewRegistration);
        addView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                showNewRequest1();
            }

        });
        requestView = RequestView.OVERVIEW;
    }

    /**
     * The wrapper gets the freshly inflated container first, and only then fills it with data.
     * Both this view and the new-request form follow that order.
     */
    private void showRequest(final AbstractRequestViewWrapper viewWrapper) {
        viewWrapper.setView(changeView(viewWrapper.getLayoutId(), viewWrapper.getScrollViewId(), viewWrapper.getMarginAdjustFactor()));
        viewWrapper.fillData();
        requestView = RequestView.VIEW;
        currentRequestView = viewWrapper;
    }

    /**
     * AbstractRequestViewWrapper picks the wrapper that fits this request and returns it ready for
     * showRequest.
     */
    private void showRequest(final CommunicationRequest request) {
        showRequest(AbstractRequestViewWrapper.createRequestView(this, request));
    }

    /**
     * Shows the type picker with one colored button per request type. Each button opens an empty
     * form of that type, and the back view returns to the overview. The equipment and
     * remain-fetching buttons are hidden only when the stored deliverer type is DELIVERER. A null
     * or any other deliverer type shows all five buttons.
     */
    private void showNewRequest1() {
        final View view = changeView(R.layout.communication_new_request1);
        final View holidayView = view.findViewById(R.id.newRequest1Holiday);
        holidayView.setBackgroundResource(AbstractRequestViewWrapper.getButtonColorResourceId(CommunicationRequestType.HOLIDAY));
        holidayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                showNewRequest2(CommunicationRequestType.HOLIDAY);
            }

        });
        final View diseaseView = view.findViewById(R.id.newRequest1Disease);
        diseaseView.setBackgroundResource(AbstractRequestViewWrapper.getButtonColorResourceId(CommunicationRequestType.DISEASE));
        diseaseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                showNewRequest2(CommunicationRequestType.DISEASE);
            }

        });
        final View correctionView = view.findViewById(R.id.newRequest1Correction);
        correctionView.setBackgroundResource(AbstractRequestViewWrapper.getButtonColorResourceId(CommunicationRequestType.CORRECTION));
        correctionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                showNewRequest2(CommunicationRequestType.CORRECTION);
            }

        });
        final View equipmentView = view.findViewById(R.id.newRequest1Equipment);
        equipmentView.setBackgroundResource(AbstractRequestViewWrapper.getButtonColorResourceId(CommunicationRequestType.EQUIPMENT));
        equipmentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                showNewRequest2(CommunicationRequestType.EQUIPMENT);
            }

        });
        final View remainFetchingView = view.findViewById(R.id.newRequest1RemainFetching);
        remainFetchingView.setBackgroundResource(AbstractRequestViewWrapper.getButtonColorResourceId(CommunicationRequestType.REMAIN_FETCHING));
        remainFetchingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                showNewRequest2(CommunicationRequestType.REMAIN_FETCHING);
            }

        });
        final View backView = view.findViewById(R.id.newRequest1OverviewBack);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                showRequests();
            }

        });
        final int visibility;
        if (delivererType==null) {
            visibility = View.VISIBLE;
        } else {
            switch (delivererType) {
                case DELIVERER:
                    visibility = View.GONE;
                    break;
                default:
                    visibility = View.VISIBLE;
                    break;
            }
        }
        equipmentView.setVisibility(visibility);
        remainFetchingView.setVisibility(visibility);
        requestView = RequestView.NEW_1;
    }

    /**
     * Shows the form of an existing wrapper. refreshView uses this to redraw the same form after a
     * tab switch. The type and the wrapper are recorded for refreshView and for the confirmation
     * screen.
     */
    private void showNewRequest2(final AbstractRequestViewWrapper viewWrapper) {
        viewWrapper.setView(changeView(viewWrapper.getLayoutId(), viewWrapper.getScrollViewId(), viewWrapper.getMarginAdjustFactor()));
        viewWrapper.fillData();
        requestView = RequestView.NEW_2;
        currentRequestType = viewWrapper.getType();
        currentRequestView = viewWrapper;
    }

    /**
     * Calls onDestroy on the previous wrapper before replacing it, so at most one wrapper created
     * here is alive at a time.
     */
    private void showNewRequest2(final CommunicationRequestType type) {
        if (currentRequestView!=null) {
            currentRequestView.onDestroy();
        }
        currentRequestView = AbstractRequestViewWrapper.createRequestView(this, type);
        showNewRequest2(currentRequestView);
    }

    /**
     * Maps a request type to its string resource, using the same labels as the request overview.
     * Any other type gives null.
     */
    private Integer getTextIdForCommunicationRequestType(final CommunicationRequestType type) {
        final Integer text;
        switch (type) {
            case HOLIDAY:
                text = R.string.requestTypeHoliday;
                break;
            case DISEASE:
                text = R.string.requestTypeDisease;
                break;
            case CORRECTION:
                text = R.string.requestTypeCorrection;
                break;
            case EQUIPMENT:
                text = R.string.loanObject;
                break;
            case REMAIN_FETCHING:
                text = R.string.remainFetching;
                break;
            default:
                text = null;
                break;
        }
        return text;
    }

    /**
     * Shows the screen after a request form. The view and its spacer are colored for the type, and
     * the title names it. The back view returns to the request overview.
     */
    public void showNewRequestConfirmation(final CommunicationRequestType type) {
        final View view = changeView(R.layout.communication_new_request_confirmation, R.id.newRequestConfirmationSpace, 4);
        final View viewView = view.findViewById(R.id.newRequestConfirmationView);
        int colorId = AbstractRequestViewWrapper.getColorResourceId(type);
        viewView.setBackgroundResource(colorId);
        final View spaceView = view.findViewById(R.id.newRequestConfirmationSpace);
        spaceView.setBackgroundResource(colorId);
        final TextView titleView = (TextView)view.findViewById(R.id.newRequestConfirmationTitle);
        titleView.setText(getTextIdForCommunicationRequestType(type));
        final View backView = view.findViewById(R.id.newRequestConfirmationOverviewBack);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                showRequests();
            }

        });
        // Leaving the form clears the current wrapper and keeps the type for refreshView.
        requestView = RequestView.CONFIRMATION;
        currentRequestType = type;
        currentRequestView = null;
    }

    /**
     * The overloads only fill the missing arguments with null.
     */
    private View changeView(final int layoutResId) {
        return changeView(layoutResId, null);
    }

    private View changeView(final int layoutResId, final Integer scrollViewId) {
        return changeView(layoutResId, scrollViewId, null);
    }

    /**
     * Removes everything from the mainContent container and inflates the new layout into it. Views
     * and click listeners of the previous screen are dropped. The container itself is returned, so
     * callers' findViewById searches the whole new content.
     */
    private View changeView(final int layoutResId, final Integer scrollViewId, final Integer marginAdjustFactor) {
        final ViewGroup contentLayout = (ViewGroup)findViewById(R.id.mainContent);
        contentLayout.removeAllViews();
        getLayoutInflater().inflate(layoutResId, contentLayout);
        return contentLayout;
    }

    /**
     * Header text shown by the base activity.
     */
    @Override
    protected String getHeader() {
        return getResources().getString(R.string.communication);
    }

    @Override
    protected Float getHeaderTextSize() {
        return getResources().getDimension(R.dimen.text_size_navigation);
    }

    /**
     * Steps back one level within the current tab. From an overview it leaves through the base
     * class. From the form (NEW_2) it goes to the type picker. From any other request sub-view,
     * message, objection or area substitution detail, it goes to that tab's overview. Each show
     * method sets the sub-view field that this switch reads.
     */
    @Override
    public void onBackPressed() {
        final Tab tab = getCurrentTab();
        switch (tab) {
            case REQUESTS:
                switch (requestView) {
                    case OVERVIEW:
                        super.onBackPressed();
                        break;
                    case NEW_1:
                        showRequests();
                        break;
                    case NEW_2:
                        showNewRequest1();
                        break;
                    case CONFIRMATION:
                        showRequests();
                        break;
                    case VIEW:
                        showRequests();
                        break;
                    default:
                        break;
                }
                break;
            case MESSAGES:
                switch (messageView) {
                    case OVERVIEW:
                        super.onBackPressed();
                        break;
                    case SINGLE:
                        showMessages();
                        break;
                    default:
                        break;
                }
                break;
            case OBJECTIONS:
                switch (objectionView) {
                    case OVERVIEW:
                        super.onBackPressed();
                        break;
                    case VIEW:
                        showObjections();
                        break;
                    default:
                        break;
                }
                break;
            case AREA_SUBSTITUTION:
                switch (areaSubstitutionView) {
                    case OVERVIEW:
                        super.onBackPressed();
                        break;
                    case SINGLE:
                        showAreaSubstituions();
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Runs the objection cause sync and then the objection sync with one shared handler that
     * ignores results and errors and only records data changes in the Holder. The flag is checked
     * after both calls return. The objection overview is rebuilt only when something changed and
     * that overview is on screen.
     */
    private void refreshObjections() {
        final Holder<Boolean> changed = new Holder<>(false);
        final SyncJobServerRequestResultHandler handler =  new SyncJobServerRequestResultHandler() {

            @Override
            public void handleResult(final String result) {}

            @Override
            public void handleResult(final byte[] result) {}

            @Override
            public void handleCommunicationException(final CommunicationException ex) {}

            @Override
            public void onDataChanged() {
                changed.setElement(true);
            }

        };
        ObjectionCauseSyncJob causeJob = new ObjectionCauseSyncJob();
        causeJob.executeImmediate(this, handler);
        ObjectionSyncJob job = new ObjectionSyncJob();
        job.executeImmediate(this, handler);
        if (changed.getElement()) {
            final Tab tab = getCurrentTab();
            switch (tab) {
                case OBJECTIONS:
                    switch (objectionView) {
                        case OVERVIEW:
                            showObjections();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the area substitution sync. On a data change it rebuilds the list only while the area
     * substitution overview is showing, so an open yes/no view is not replaced.
     */
    private void refreshAreaSubstitutions() {
        final CommunicationAreaSubstitutionSyncJob job = new CommunicationAreaSubstitutionSyncJob();
        job.executeImmediate(this, new SyncJobServerRequestResultHandler() {

            @Override
            public void handleResult(final String result) {}

            @Override
            public void handleResult(final byte[] result) {}

            @Override
            public void handleCommunicationException(final CommunicationException ex) {}

            @Override
            public void onDataChanged() {
                final Tab tab = getCurrentTab();
                switch (tab) {
                    case AREA_SUBSTITUTION:
                        switch (areaSubstitutionView) {
                            case OVERVIEW:
                                showAreaSubstituions();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }

        });
    }

    /**
     * Runs the request sync. On a data change it rebuilds the request overview only while it is on
     * screen, so a form being filled in is never replaced.
     */
    private void refreshRequests() {
        final CommunicationRequestSyncJob job = new CommunicationRequestSyncJob();
        job.executeImmediate(this, new SyncJobServerRequestResultHandler() {

            @Override
            public void handleResult(final String result) {}

            @Override
            public void handleResult(final byte[] result) {}

            @Override
            public void handleCommunicationException(final CommunicationException ex) {}

            @Override
            public void onDataChanged() {
                final Tab tab = getCurrentTab();
                switch (tab) {
                    case REQUESTS:
                        switch (requestView) {
                            case OVERVIEW:
                                showRequests();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }

        });
    }

    /**
     * Runs the message sync. On a data change it redraws the message overview only while it is
     * showing, through showMessages, which forces a full reload.
     */
    private void refreshMessages() {
        final CommunicationMessageSyncJob job = new CommunicationMessageSyncJob();
        job.executeImmediate(this, new SyncJobServerRequestResultHandler() {

            @Override
            public void handleResult(final String result) {}

            @Override
            public void handleResult(final byte[] result) {}

            @Override
            public void handleCommunicationException(final CommunicationException ex) {}

            @Override
            public void onDataChanged() {
                final Tab tab = getCurrentTab();
                switch (tab) {
                    case MESSAGES:
                        switch (messageView) {
                            case OVERVIEW:
                                showMessages();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }

        });
    }

    /**
     * Passes the permission result to the listener registered for this request code. A code with
     * no listener is ignored after the base class has handled it.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final ActivityCompat.OnRequestPermissionsResultCallback listener = permissionsResultCallbackMap.get(requestCode);
        if (listener!=null) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Passes the activity result to the listener registered for this request code, such as the
     * image widget's capture handler under TAKE_PICTURE. Unknown codes reach only the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final PreferenceManager.OnActivityResultListener listener = activityResultListenerMap.get(requestCode);
        if (listener!=null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Registering again under the same code replaces the earlier listener.
     */
    public void registerRequestPermissionResultListener(final int requestCode, final ActivityCompat.OnRequestPermissionsResultCallback listener) {
        permissionsResultCallbackMap.put(requestCode, listener);
    }

    /**
     * Same replace-by-code rule as for permission listeners.
     */
    public void registerActivityResult(final int requestCode, final PreferenceManager.OnActivityResultListener listener) {
        activityResultListenerMap.put(requestCode, listener);
    }

    /**
     * Lets the current request wrapper and the objection image widget release what they hold when
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentRequestView!=null) {
            currentRequestView.onDestroy();
        }
        if (currentObjectionCaptureWidget!=null) {
            currentObjectionCaptureWidget.onDestroy();
        }
    }

}
