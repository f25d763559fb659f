/*
 * Records work-time events (start, break, resume, stop) for one of three contexts: an unbound
 * default registration (NONE), an area history entry (AREA) or a tour (TOUR), the latter two
 * selected by an id passed in the intent. onCreate reads the type and id, restores the current
 * mode from the last stored schedule entry, then lets fillData wire the buttons and show the
 * header text. Each accepted button press writes one schedule entry through a short-lived TimeDao,
 * updates mode and recolours the buttons through setDecoration. Work and break totals are
 * recomputed from stored entries on load and whenever the refresh job calls refresh.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.alrevio.peppergis.mobile.peppergismobile2.BuildConfig;
import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.WorkTimeJobRefreshActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DefaultScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.MainService;
import de.alrevio.peppergis.mobile.peppergismobile2.job.activity.WorkTimeActivityRefreshJob;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.BackgroundSwitchingBlinker;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.UserUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.WorkTimeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * Registers itself with WorkTimeActivityRefreshJob in both onCreate and onResume, so the job's
 * refresh callback reaches the instance currently on screen.
 */
public class RegistrationActivity extends AbstractRegistrationActivity implements WorkTimeJobRefreshActivity {

    /**
     * Type of the last stored entry for this context, or STOP when there is none. It gates the
     * buttons: start acts only from STOP, break and stop only from START or PAUSE_STOP, and resume
     * only from PAUSE_START.
     */
    private ScheduleEntryType mode;

    private BackgroundSwitchingBlinker runButtonBlinker;

    public static final String REGISTRATION_ID_KEY = "registration_id";
    public static final String REGISTRATION_TYPE_KEY = "registration_type";
    /**
     * Set only by setStates for AREA and TOUR, true when the latest entry of that kind exists and
     * is not STOP. It lets start and stop work even when the registration date is outside the
     * allowed window checked in fillData.
     */
    private boolean running = false;
    private RegistrationType registrationType;
    /**
     * Read from the extras only for AREA and TOUR; stays null for NONE, where no record is looked
     * up.
     */
    private Long registrationId;

    @Override
    protected int[] getElementIds() {
        return new int[]{R.layout.registration_user_element_1, R.layout.registration_main_date,
                R.layout.registration_startstop, R.layout.registration_startbreak,
                R.layout.registration_current_statistic};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The type extra must be present, because the switch below and most methods switch on it
        // directly.
        registrationType = (RegistrationType) getIntent().getSerializableExtra(REGISTRATION_TYPE_KEY);
        registrationId = null;

        switch (registrationType) {
            case AREA:
                registrationId = (Long) getIntent().getSerializableExtra(REGISTRATION_ID_KEY);
                break;
            case TOUR:
                registrationId = (Long) getIntent().getSerializableExtra(REGISTRATION_ID_KEY);
                break;
        }

        // Restores mode and running from storage before anything reads them: fillData uses
        // running, and setDecoration switches on mode.
        setStates();
        super.onCreate(savedInstanceState);

        setDecoration();

        // The same registration is repeated in onResume, so returning to this screen reattaches it
        // as the job's active activity.
        MainService.executeOnMainService(new MainService.MainServiceAction() {
            @Override
            public void execute(MainService mainService) {
                mainService.getJob(WorkTimeActivityRefreshJob.class).setActiveActivity(RegistrationActivity.this);
            }
        });

    }

    @Override
    protected String getHeader() {
        return getResources().getString(R.string.registration);
    }


    @Override
    protected void fillData(Intent intent) {

        TourDo td = null;
        HistoryAreaTourDo hatd = null;
        boolean runnable = false;

        TimeDao dao = null;

        try {

            // Read paths here and in refreshWorkTime and setStates open the DAO with true; the
            // entry-writing methods pass false.
            dao = TimeDaoImpl.newInstance(this, true);

            Date date = new Date();

            switch (registrationType) {
                case AREA:
                    hatd = dao.get(HistoryAreaTourDo.class, registrationId);
                    runnable = running || TourUtil.isRunnable(hatd.getDate(), date, BuildConfig.HISTORY_AREA_TOUR_START_PAST_GAP, BuildConfig.HISTORY_AREA_TOUR_START_FUTURE_GAP);
                    break;
                case TOUR:
                    td = dao.get(TourDo.class, registrationId);
                    runnable = running || TourUtil.isRunnable(td.getDate(), date, BuildConfig.TOUR_START_PAST_GAP, BuildConfig.TOUR_START_FUTURE_GAP);
                    break;
                case NONE:
                default:
                    runnable = true;
                    break;
            }

        } finally {

            if (dao != null) {
                dao.release();
            }

        }

        TextView mainDateTextView = (TextView) findViewById(R.id.mainDateDate);
        String date = "";
        switch (registrationType) {
            case NONE:
                date = FormUtil.formatDate(new Date());
                break;
            case AREA:
                date = hatd.getShortcut();
                break;
            case TOUR:
                date = td.getName();
                break;
        }
        mainDateTextView.setText(date);

        // Copied into a final local so the anonymous listener can capture it. The listener also
        // reads the running field live, so stop still works after a start even if the date window
        // was closed at fill time.
        final boolean isRunnable = runnable;
        findViewById(R.id.startstopStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info(RegistrationActivity.class, "Stop pressed");
                if (isRunnable || running) {
                    stop();
                }
            }
        });

        View runButton = findViewById(R.id.startstopStart);
        // When not runnable, no listener is attached and taps on start do nothing. The blinker
        // below is still created, because setStartDecoration and onPause use it unconditionally.
        if (runnable) {
            runButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(RegistrationActivity.class, "Start pressed");
                    startMain();
                }
            });
        }
        // Alternates the run button between the light-green and orange borders. It is started and
        // stopped only through setStartDecoration and onPause.
        runButtonBlinker = new BackgroundSwitchingBlinker(runButton, 1000, R.drawable.light_green_rounded_corner_border,
                R.drawable.orange_rounded_corner_border);


        View breakButton = findViewById(R.id.startbreakBreak);

        if (runnable) {
            breakButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(RegistrationActivity.class, "Break pressed pressed");
                    breakIt();
                }
            });
        }


        View resumeButton = findViewById(R.id.startbreakStart);
        if (runnable) {

            resumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(RegistrationActivity.class, "Resume pressed");
                    resume();
                }
            });
        }

        View mainDateRightArrow = findViewById(R.id.mainDateRightArrow);
        View mainDataView = findViewById(R.id.mainDateView);

        // For AREA and TOUR, tapping the header opens the matching detail screen with the same id.
        // For NONE, the arrow is hidden and no listener is set.
        switch (registrationType) {
            case NONE:
                mainDateRightArrow.setVisibility(View.GONE);
                break;
            case AREA:

                mainDataView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAreaDetailView();
                    }
                });

                break;
            case TOUR:

                mainDataView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startTourDetailView();
                    }
                });

                break;
        }

        // Passes false because fillData already runs in the activity's own flow, so no posting to
        // the main looper is needed.
        refreshWorkTime(false);

    }

    private void startTourDetailView() {
        Intent intent = new Intent(this, TourRegistrationDetailActivity.class);
        intent.putExtra(REGISTRATION_ID_KEY, registrationId);
        startActivity(intent);
    }

    private void startAreaDetailView() {
        Intent intent = new Intent(this, HistoryAreaTourRegistrationDetailActivity.class);
        intent.putExtra(REGISTRATION_ID_KEY, registrationId);
        startActivity(intent);
    }

    /**
     * With needsHandler true, the work is posted to the main looper so the TextView updates happen
     * on the UI thread even when the caller is not on it.
     */
    private void refreshWorkTime(boolean needsHandler) {
        if (needsHandler) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshWorkTime();
                }
            });
        } else {
            refreshWorkTime();
        }
    }

    /**
     * Gathers the schedule entries for the current context and hands them to WorkTimeUtil. NONE
     * uses every default entry with the normalized current time as stop date. AREA and TOUR use
     * the entries of that record with a null stop date. A missing id or record leaves the list
     * empty, and the displays then show the totals computed for no entries. The third display is
     * work plus break; for example, 90 and 15 show as the formatted 105.
     */
    private void refreshWorkTime() {

        int workTime = 0;
        int breakTime = 0;

        TimeDao dao = null;

        try {

            dao = TimeDaoImpl.newInstance(this, true);

            // Kept as a raw Collection because each case fills it with a different entry class.
            Collection aseds = Collections.emptyList();

            Date stopDate = null;
            if (registrationType != null) {
                switch (registrationType) {
                    case NONE:
                        aseds = dao.fetchAll(DefaultScheduleEntryDo.class);
                        stopDate = TimeUtil.normalize(new Date());
                        break;
                    case AREA:
                        if (registrationId != null) {
                            HistoryAreaTourDo hatd = dao.get(HistoryAreaTourDo.class, registrationId);
                            if (hatd != null) {
                                aseds = hatd.getAreaScheduleEntries(dao);
                            }
                        }
                        break;
                    case TOUR:
                        if (registrationId != null) {
                            TourDo td = dao.get(TourDo.class, registrationId);
                            if (td != null) {
                                aseds = td.getTourScheduleEntries(dao);
                            }
                        }
                        break;
                }
            }

            WorkTimeUtil.WorkTime result = WorkTimeUtil.getWorkTime(aseds, stopDate, null);
            workTime = result.getWorkTime();
            breakTime = result.getBreakTime();

        } finally {

            if (dao != null) {
                dao.release();
            }

        }

        ((TextView) findViewById(R.id.currentStatisticWorkingTime)).setText(FormUtil.formatToHoursMinutes(workTime, true));
        ((TextView) findViewById(R.id.currentStatisticBreakTime)).setText(FormUtil.formatToHoursMinutes(breakTime, true));
        ((TextView) findViewById(R.id.currentStatisticTimeRegistration)).setText(FormUtil.formatToHoursMinutes((workTime + breakTime), true));
    }


    /**
     * Presses outside PAUSE_START are ignored, so resume cannot add a second PAUSE_STOP.
     */
    private void resume() {
        switch (mode) {
            case PAUSE_START:
                doResume();
                break;
        }
    }

    /**
     * Writes a PAUSE_STOP entry for the current context. setDecoration treats PAUSE_STOP like
     * START, which restores the running, unpaused look and restarts the blinker.
     */
    private void doResume() {

        switch (registrationType) {
            case NONE:
                createNewDefaultScheduleEntry(ScheduleEntryType.PAUSE_STOP, new Date());
                break;
            case AREA:
                createNewAreaScheduleEntry(ScheduleEntryType.PAUSE_STOP, new Date());
                break;
            case TOUR:
                createNewTourScheduleEntry(ScheduleEntryType.PAUSE_STOP, new Date());
                break;
        }

        mode = ScheduleEntryType.PAUSE_STOP;
        setDecoration();
    }

    /**
     * Accepted only from START or PAUSE_STOP, so pressing break while already paused or stopped
     * writes nothing.
     */
    private void breakIt() {
        switch (mode) {
            case START:
            case PAUSE_STOP:
                doBreakIt();
                break;
        }
    }

    /**
     * Writes PAUSE_START for the current context, then switches mode so that only resume is
     * accepted next.
     */
    private void doBreakIt() {

        switch (registrationType) {
            case NONE:
                createNewDefaultScheduleEntry(ScheduleEntryType.PAUSE_START, new Date());
                break;
            case AREA:
                createNewAreaScheduleEntry(ScheduleEntryType.PAUSE_START, new Date());
                break;
            case TOUR:
                createNewTourScheduleEntry(ScheduleEntryType.PAUSE_START, new Date());
                break;
        }

        mode = ScheduleEntryType.PAUSE_START;
        setDecoration();
    }


    /**
     * Each entry is written through its own DAO, which is released in finally whether or not
     * saveOrUpdate throws.
     */
    private void createNewDefaultScheduleEntry(ScheduleEntryType scheduleEntryType, Date currentTime) {

        Logger.info(RegistrationActivity.class, "Adding entry " + scheduleEntryType);

        TimeDao dao = null;

        try {

            dao = TimeDaoImpl.newInstance(this, false);
            dao.saveOrUpdate(new DefaultScheduleEntryDo(scheduleEntryType, currentTime, false));

        } finally {

            if (dao != null) {
                dao.release();
            }

        }

    }

    /**
     * Links the new entry to the area record loaded by registrationId, so this path is meant only
     * for AREA, where the id was read from the intent.
     */
    private void createNewAreaScheduleEntry(ScheduleEntryType scheduleEntryType, Date currentTime) {

        TimeDao dao = null;

        try {

            dao = TimeDaoImpl.newInstance(this, false);

            HistoryAreaTourDo hatd = dao.get(HistoryAreaTourDo.class, registrationId);
            dao.saveOrUpdate(new AreaScheduleEntryDo(scheduleEntryType, currentTime, false, hatd));

        } finally {

            if (dao != null) {
                dao.release();
            }

        }

    }

    /**
     * Same as the area variant, but links the entry to the TourDo loaded by registrationId.
     */
    private void createNewTourScheduleEntry(ScheduleEntryType scheduleEntryType, Date currentTime) {

        TimeDao dao = null;

        try {

            dao = TimeDaoImpl.newInstance(this, false);

            TourDo td = dao.get(TourDo.class, registrationId);
            dao.saveOrUpdate(new TourScheduleEntryDo(scheduleEntryType, currentTime, false, td));

        } finally {

            if (dao != null) {
                dao.release();
            }

        }

    }

    /**
     * Stop is accepted only while working (START or PAUSE_STOP). During a pause, the user must
     * resume first.
     */
    private void stop() {
        switch (mode) {
            case START:
            case PAUSE_STOP:
                doStop();
                break;
        }
    }

    private void doStop() {

        switch (registrationType) {
            case NONE:
                createNewDefaultScheduleEntry(ScheduleEntryType.STOP, new Date());
                break;
            case AREA:
                createNewAreaScheduleEntry(ScheduleEntryType.STOP, new Date());
                break;
            case TOUR:
                createNewTourScheduleEntry(ScheduleEntryType.STOP, new Date());
                break;
        }

        mode = ScheduleEntryType.STOP;
        setDecoration();
    }

    /**
     * The user's working-time check comes before the mode check. Outside working time, only a
     * toast is shown and nothing is stored.
     */
    private void startMain() {
        if (UserUtil.isInWorkingTime(this)) {
            switch (mode) {
                case STOP:
                    doStart();
                    break;
            }
        } else {
            Toast.makeText(this, R.string.delivererNotInWorkingTime, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes START for the current context. setDecoration then turns the start button light green
     * and starts the blinker.
     */
    private void doStart() {

        switch (registrationType) {
            case NONE:
                createNewDefaultScheduleEntry(ScheduleEntryType.START, new Date());
                break;
            case AREA:
                createNewAreaScheduleEntry(ScheduleEntryType.START, new Date());
                break;
            case TOUR:
                createNewTourScheduleEntry(ScheduleEntryType.START, new Date());
                break;
        }

        mode = ScheduleEntryType.START;
        setDecoration();
    }

    /**
     * Loads the most recent entry of the matching kind. For AREA and TOUR, that entry is the
     * latest of all areas or tours, not just this one. For example, if the last tour entry is a
     * STOP for tour 7 and tour 9 is opened, running stays false, no exception is thrown, and mode
     * becomes STOP. If that entry is not STOP and belongs to a different record, a
     * RuntimeException aborts setup, so only one area or tour registration can be open at a time.
     */
    private void setStates() {

        AbstractScheduleEntryDo ased = null;
        boolean sameRegistration = false;

        TimeDao dao = null;

        try {
            dao = TimeDaoImpl.newInstance(this, true);

            switch (registrationType) {
                case NONE:
                    // For NONE, running is not touched, and the mode simply follows the last
                    // default entry.
                    ased = dao.getLastDefaultScheduleEntry();
                    break;
                case AREA:
                    ased = dao.getLastAreaScheduleEntry();
                    if (ased != null) {
                        running = true;
                        AreaScheduleEntryDo areaEntry = (AreaScheduleEntryDo) ased;
                        switch (areaEntry.getType()) {
                            case STOP:
                                running = false;
                                break;
                        }

                        // EqualsBuilder compares the Long ids by value and treats two nulls as
                        // equal, unlike a reference comparison with ==.
                        sameRegistration = new EqualsBuilder().append(registrationId, areaEntry.getAreaScheduleId()).isEquals();
                        // another registration is still running
                        if (running && !sameRegistration) {
                            throw new RuntimeException();
                        }
                    }
                    break;
                case TOUR:
                    ased = dao.getLastTourScheduleEntry();
                    if (ased != null) {
                        running = true;
                        TourScheduleEntryDo tsed = (TourScheduleEntryDo) ased;
                        switch (tsed.getType()) {
                            case STOP:
                                running = false;
                                break;
                        }
                        sameRegistration = new EqualsBuilder().append(registrationId, tsed.getTourId()).isEquals();
                        // another registration is still running
                        if (running && !sameRegistration) {
                            throw new RuntimeException();
                        }
                    }
                    break;
            }
        } finally {
            if (dao != null) {
                dao.release();
            }
        }

        // With no stored entry, the context starts stopped. Otherwise it resumes in whatever state
        // the last entry recorded.
        if (ased == null) {
            mode = ScheduleEntryType.STOP;
        } else {
            mode = ased.getType();
            if (sameRegistration) {
                switch (mode) {
                    case STOP:
                        switch (registrationType) {
                            case NONE:
                                break;
                            case AREA:
                                break;
                            case TOUR:
                                break;
                        }
                        break;
                }
            }
        }

    }

    private void setDecoration() {

        boolean running;
        boolean pause;

        switch (mode) {
            case START:
            case PAUSE_STOP:
                running = true;
                pause = false;
                break;
            case PAUSE_START:
                running = true;
                pause = true;
                break;
            case STOP:
                running = false;
                pause = true;
                break;
            default:
                running = false;
                pause = false;
                break;
        }

        setPauseDecoration(pause);
        setStartDecoration(running, pause);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A detail screen's break button may have added an entry meanwhile.
        setStates();
        setDecoration();

        MainService.executeOnMainService(new MainService.MainServiceAction() {
            @Override
            public void execute(MainService mainService) {
                mainService.getJob(WorkTimeActivityRefreshJob.class).setActiveActivity(RegistrationActivity.this);
            }
        });
    }

    @Override
    protected void onPause() {
        // onResume restarts the blinker through setDecoration when working.
        runButtonBlinker.stop();
        super.onPause();
    }

    /**
     * The start button is dark green when not running and light green when running. It blinks only
     * while running and not paused, so a break stops the blinking without changing the colour.
     */
    private void setStartDecoration(boolean running, boolean pause) {

        int id;
        if (!running) {
            id = R.drawable.dark_green_rounded_corner_border;
        } else {
            id = R.drawable.light_green_rounded_corner_border;
        }

        findViewById(R.id.startstopStart).setBackgroundResource(id);

        if (running && !pause) {
            runButtonBlinker.start();
        } else {
            runButtonBlinker.stop();
        }
    }

    /**
     * Background 0 clears the view's background, so exactly one of the break and resume views
     * carries the dark-green border at any time.
     */
    private void setPauseDecoration(boolean pause) {

        View breakView = findViewById(R.id.startbreakBreak);
        View resumeView = findViewById(R.id.startbreakStart);

        if (pause) {

            resumeView.setBackgroundResource(0);
            breakView.setBackgroundResource(R.drawable.dark_green_rounded_corner_border);

        } else {

            breakView.setBackgroundResource(0);
            resumeView.setBackgroundResource(R.drawable.dark_green_rounded_corner_border);
        }
    }

    /**
     * Super is not called, so the back press does not finish this screen; the dashboard is started
     * on top of it instead.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, DashBoardActivity.class));
    }

    /**
     * Ignores the totals passed in and recomputes them from storage, posted to the main looper.
     */
    @Override
    public void refresh(WorkTime workTime) {
        refreshWorkTime(true);
    }

    /**
     * All three flags return false, since refresh recomputes its own totals from storage rather
     * than using figures supplied by the job.
     */
    @Override
    public boolean needsDay() {
        return false;
    }

    @Override
    public boolean needsWeek() {
        return false;
    }

    @Override
    public boolean needsMonth() {
        return false;
    }

    private class RunButtonBlinking implements Runnable {

        @Override
        public void run() {

        }
    }

}
