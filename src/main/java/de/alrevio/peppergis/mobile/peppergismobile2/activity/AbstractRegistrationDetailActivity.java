/*
 * Drives a start, pause and stop time registration for one detail object on a single-row screen.
 * fillData reads the registration id, loads the object through fetchDetailObject, fills in the
 * title and detail view, and wires the break button. Button colours and every transition come from
 * getCurrentState, which reads the latest schedule entries from TimeDao each time it runs. Each
 * transition is saved as a new schedule entry built by the subclass's createScheduleEntry and
 * stamped with the current time. Subclasses decide which entries belong to them through isAttached
 * and getLastAttachedScheduleEntry.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.UserUtil;

import java.util.Date;

public abstract class AbstractRegistrationDetailActivity<T extends AbstractDo> extends AbstractRegistrationActivity {

    public static final String TOUR_PART_INDEX = "tourPartIndex";

    /**
     * Read from the registration_id intent extra on each fillData; null when the extra is absent.
     */
    private Long registrationId;

    /**
     * Replaced on every fillData and reloadDetailObject; subclasses read it through
     * getDetailObject.
     */
    private T detailObject;

    public static final String SKIP_TOUR_ON_BACK = "skipTourOnBack";

    @Override
    protected int[] getElementIds() {
        return new int[]{R.layout.default_registration_frame};
    }

    @Override
    protected void fillData(Intent intent) {
        registrationId = (Long) intent.getSerializableExtra("registration_id");
        this.detailObject = fetchDetailObject();
        // When the subclass skips, the screen's views are left untouched.
        if (skipIfNecessary()) {
            return;
        }
        final ImageButton useTourImageView = (ImageButton) findViewById(R.id.defaultRegistrationBreak);
        // If the registration is not runnable, no listener is set, though the button's look still
        // follows the current state.
        if (isRunnable()) {
            useTourImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    breakRegistration();
                    // Recomputes the state after saving so the button colour reflects the new
                    // entry at once.
                    setButtonStates();
                }
            });
        }

        ((TextView) findViewById(R.id.defaultRegistrationText)).setText(getDetailTitle());
        ScrollView scroll = (ScrollView) findViewById(R.id.defaultRegistrationScroll);
        // A new intent fills the screen again; a ScrollView holds one child only.
        scroll.removeAllViews();
        scroll.addView(getDetailView());
        setButtonStates();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Subclasses return true to stop fillData after the detail object has been loaded.
     */
    protected boolean skipIfNecessary() {
        return false;
    }

    protected void reloadDetailObject() {
        this.detailObject = fetchDetailObject();
    }

    protected T getDetailObject() {
        return detailObject;
    }

    protected abstract T fetchDetailObject();

    protected abstract String getDetailTitle();

    protected abstract View getDetailView();

    /**
     * STARTABLE saves a START entry and RUNNING saves a STOP entry; PAUSED and NEVER_STARTABLE do
     * nothing.
     */
    protected final void startRegistration() {
        final State currentState = getCurrentState();
        switch (currentState) {
            case STARTABLE:
                createEntry(ScheduleEntryType.START);
                break;
            case RUNNING:
                createEntry(ScheduleEntryType.STOP);
                break;
        }
    }

    /**
     * RUNNING saves PAUSE_START and PAUSED saves PAUSE_STOP; the other states do nothing.
     */
    protected final void breakRegistration() {
        final State currentState = getCurrentState();
        switch (currentState) {
            case RUNNING:
                createEntry(ScheduleEntryType.PAUSE_START);
                break;
            case PAUSED:
                createEntry(ScheduleEntryType.PAUSE_STOP);
                break;
        }
    }

    /**
     * A START is saved only inside the working time judged by UserUtil.isInWorkingTime; otherwise
     * a toast is shown and nothing is written. Every other type is saved unconditionally.
     */
    private void createEntry(final ScheduleEntryType scheduleEntryType) {
        boolean canProceed = true;
        switch (scheduleEntryType) {
            case START:
                final boolean deliveryTime = UserUtil.isInWorkingTime(this);
                canProceed = deliveryTime;
                if (!deliveryTime) {
                    Toast.makeText(this, R.string.delivererNotInWorkingTime, Toast.LENGTH_SHORT).show();
                }
                break;
            case STOP:
                break;
        }
        if (canProceed) {
            TimeDao timeDao = null;
            try {
                // The DAO is released in finally, so it is freed even when saving throws.
                timeDao = TimeDaoImpl.newInstance(this, false);
                final AbstractScheduleEntryDo abstractScheduleEntryDo = createScheduleEntry();
                // The entry is stamped with the current time and flagged as not yet transmitted.
                abstractScheduleEntryDo.setTime(new Date());
                abstractScheduleEntryDo.setTransmitted(false);
                abstractScheduleEntryDo.setType(scheduleEntryType);
                timeDao.saveOrUpdate(abstractScheduleEntryDo);
            } finally {
                if (timeDao != null) {
                    timeDao.release();
                }
            }
        }
    }

    protected abstract boolean isAttached(AbstractScheduleEntryDo scheduleEntryDo, TimeDao timeDao);

    protected abstract AbstractScheduleEntryDo getLastAttachedScheduleEntry(TimeDao timeDao);

    protected abstract boolean isRunnable();

    protected abstract AbstractScheduleEntryDo createScheduleEntry();

    /**
     * Enables the break button only while RUNNING or PAUSED. NEVER_STARTABLE is grey, RUNNING and
     * PAUSED are light blue, and STARTABLE is blue while disabled.
     */
    protected final void setButtonStates() {
        final ImageButton useTourImageView = (ImageButton) findViewById(R.id.defaultRegistrationBreak);
        boolean breakEnabled = false;
        boolean greyed = false;
        final State currentState = getCurrentState();
        switch (currentState) {
            case RUNNING:
                breakEnabled = true;
                break;
            case PAUSED:
                breakEnabled = true;
                break;
            case STARTABLE:
                breakEnabled = false;
                break;
            case NEVER_STARTABLE:
                breakEnabled = false;
                greyed = true;
        }
        useTourImageView.setEnabled(breakEnabled);
        useTourImageView.setBackgroundResource(greyed ? R.color.grey : breakEnabled ? R.color.lightBlue : R.color.blue);

    }

    /**
     * Checks the newest area, tour and default schedule entries in that order; the first of type
     * START, PAUSE_START or PAUSE_STOP is the active entry. For example, if the last tour entry is
     * PAUSE_START for tour 7 and no area entry is active, the screen for tour 7 gets PAUSED. Any
     * other screen gets NEVER_STARTABLE because another registration is open.
     */
    private State getCurrentState() {
        State s = State.NEVER_STARTABLE;
        TimeDao timeDao = null;
        try {
            timeDao = TimeDaoImpl.newInstance(this, true);
            final AbstractScheduleEntryDo lastAreaScheduleEntry = timeDao.getLastAreaScheduleEntry();
            final AbstractScheduleEntryDo lastTourScheduleEntry = timeDao.getLastTourScheduleEntry();
            final AbstractScheduleEntryDo lastDefaultScheduleEntry = timeDao.getLastDefaultScheduleEntry();
            AbstractScheduleEntryDo lastEntry = null;
            if (isActive(lastAreaScheduleEntry)) {
                lastEntry = lastAreaScheduleEntry;
            } else if (isActive(lastTourScheduleEntry)) {
                lastEntry = lastTourScheduleEntry;
            } else if (isActive(lastDefaultScheduleEntry)) {
                lastEntry = lastDefaultScheduleEntry;
            }
            if (lastEntry == null) {
                // keine letzter Eintrag, also wirde ein Start erwartet
                final AbstractScheduleEntryDo lastAttachedScheduleEntry = getLastAttachedScheduleEntry(timeDao);
                if (lastAttachedScheduleEntry == null) {
                    // kein letzter Bezug, also ist Start möglich
                    s = State.STARTABLE;
                } else {
                    // This object already has an entry of its own but none is active, so it cannot
                    // be started again.
                    s = State.NEVER_STARTABLE;
                }
            } else {
                // Es gibt einen aktiven Eintrag
                if (isAttached(lastEntry, timeDao)) {
                    switch (lastEntry.getType()) {
                        case START:
                            s = State.RUNNING;
                            break;
                        case STOP:
                            s = State.NEVER_STARTABLE;
                            break;
                        case PAUSE_START:
                            s = State.PAUSED;
                            break;
                        case PAUSE_STOP:
                            s = State.RUNNING;
                            break;
                        // Any other type keeps the initial NEVER_STARTABLE.
                        default:
                            break;
                    }
                } else {
                    // An open registration of another object blocks this one.
                    s = State.NEVER_STARTABLE;
                }
            }
        } finally {
            if (timeDao != null) {
                timeDao.release();
            }
        }
        return s;
    }

    /**
     * Only START, PAUSE_START and PAUSE_STOP count as active; STOP, any other type and null do
     * not.
     */
    private boolean isActive(AbstractScheduleEntryDo abstractScheduleEntryDo) {
        if (abstractScheduleEntryDo != null) {
            switch (abstractScheduleEntryDo.getType()) {
                case START:
                    return true;
                case PAUSE_START:
                    return true;
                case PAUSE_STOP:
                    return true;
            }
        }

        return false;
    }

    protected Long getRegistrationId() {
        return registrationId;
    }

    /**
     * Button and action states computed by getCurrentState.
     */
    protected enum State {
        NEVER_STARTABLE,
        RUNNING,
        STARTABLE,
        PAUSED
    }

    protected enum ContextType {
        CONTEXT_ROUTE_TO,
        CONTEXT_SET_MARKER
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
