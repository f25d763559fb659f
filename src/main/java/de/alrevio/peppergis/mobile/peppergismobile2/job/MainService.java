/*
 * Runs a fixed set of jobs in a loop inside a foreground service, each at its own interval. The
 * constructor registers one instance per job class with a last run time of Long.MIN_VALUE, so
 * every job is due on the first pass. onHandleIntent then repeatedly runs the jobs that are due,
 * stamps them with the pass's start time and sleeps. A static INSTANCE lets other code reach the
 * running service: executeOnMainService queues actions until onCreate runs them, and
 * syncAllImmediate runs the sync jobs at once under the lock the loop also uses.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.job.activity.MessageActivityRefreshJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.activity.TourStatusActivityRefreshJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.activity.WorkTimeActivityRefreshJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.clean.TimeCleanJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationAreaSubstitutionSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationMessageSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CommunicationRequestSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.CorrectionObjectSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.FormSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.HistoryAreaTourSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.LoanObjectSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.ObjectionCauseSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.ObjectionSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.PickupAreaSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.SyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TimeStatisticSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TimeSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TourSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.UserDataSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.VersionSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.NotificationUtil;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ralsarix.util.datatypes.Tupel;

public class MainService extends IntentService {

    /**
     * Set by onDestroy and read by the worker loop on another thread, so volatile makes the change
     * visible to the loop.
     */
    private volatile boolean destroyed = false;

    /**
     * Keyed by job class, holding each job and its last run time in milliseconds; insertion order
     * fixes the order in which due jobs run.
     */
    private Map<Class<? extends Job>,Tupel<Job,Long>> jobList;

    private static MainService INSTANCE;
    /**
     * Filled by executeOnMainService while no instance exists and drained by onCreate.
     */
    private static List<MainServiceAction> actions;

    static {
        actions = new LinkedList<>();
    }

    private Tupel<Job,Long> createInitJobTupel(Job job) {
        // Long.MIN_VALUE makes the job due on the very first pass of the loop.
        return new Tupel<>(job, Long.MIN_VALUE);
    }

    public MainService()  {
        super("PeppergisService");

        List<Tupel<Job,Long>> list = Arrays.asList(
            createInitJobTupel(new UserDataSyncJob()),
            createInitJobTupel(new CommunicationMessageSyncJob()),
            createInitJobTupel(new CommunicationRequestSyncJob()),
            createInitJobTupel(new CommunicationAreaSubstitutionSyncJob()),
            createInitJobTupel(new TimeSyncJob()),
            createInitJobTupel(new FormSyncJob()),
            createInitJobTupel(new TourSyncJob()),
            createInitJobTupel(new HistoryAreaTourSyncJob()),
            createInitJobTupel(new ObjectionCauseSyncJob()),
            createInitJobTupel(new ObjectionSyncJob()),
            createInitJobTupel(new WorkTimeActivityRefreshJob()),
            createInitJobTupel(new TourStatusActivityRefreshJob()),
            createInitJobTupel(new TimeCleanJob()),
            createInitJobTupel(new MessageActivityRefreshJob()),
            createInitJobTupel(new CorrectionObjectSyncJob()),
            createInitJobTupel(new TimeStatisticSyncJob()),
            createInitJobTupel(new PickupAreaSyncJob()),
            createInitJobTupel(new LoanObjectSyncJob()),
            createInitJobTupel(new VersionSyncJob())
        );

        jobList = new LinkedHashMap<>();

        list.forEach(t -> {
            Class<? extends Job> clazz = t.getElement1().getClass();
            // Two jobs of the same class would overwrite each other in the map and getJob could
            // return only one, so a duplicate throws during construction.
            if (jobList.containsKey(clazz)) {
                throw new RuntimeException();
            }
            jobList.put(clazz, t);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Actions queued before the service existed run once here, when it has its context.
        // Afterwards executeOnMainService calls actions directly, so the list is emptied.
        INSTANCE = this;
        actions.forEach(execute -> execute.execute(INSTANCE));
        actions.clear();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        JobUtil.createNotificationChannel(this);
        Notification notification = JobUtil.createForeGroundServiceNotification(this,
                getResources().getString(R.string.mainServiceTitle),
                getResources().getString(R.string.mainServiceText));
        // Shows the notification and makes this a foreground service before the loop starts.
        startForeground(NotificationUtil.JOB_ID, notification);

        while (!destroyed) {
            long currentTime = System.currentTimeMillis();

            long lowestSleepTime = Long.MAX_VALUE;
            List<Tupel<Job,Long>> jobsToExecute = new LinkedList<>();

            for (Tupel<Job,Long> t : jobList.values()) {
                long lastExecutionTime = t.getElement2();
                // BigInteger avoids overflow: with the initial Long.MIN_VALUE, 1000 - MIN_VALUE
                // computed as a long would wrap to a negative number and the job would never look
                // due.
                BigInteger difference = BigInteger.valueOf(currentTime).subtract(BigInteger.valueOf(lastExecutionTime));
                // An interval of 60 seconds gives 60_000 ms; the L suffix makes the product a
                // long.
                long timeToWait = t.getElement1().getExecutionIntervalInSeconds() * 1_000L;

                if (difference.compareTo(BigInteger.valueOf(timeToWait)) >= 0) {
                    jobsToExecute.add(t);
                }
                // The sleep is the shortest interval among all jobs, not the time until the next
                // job is due, so with intervals of 30 s and 300 s the loop wakes every 30 s.
                lowestSleepTime = Math.min(lowestSleepTime, timeToWait);
            }

            Logger.info(MainService.class,
                    jobsToExecute.size() + " job to execute");

            for (Tupel<Job,Long> t : jobsToExecute) {
                Job job = t.getElement1();
                Logger.info(MainService.class,
                        "Executing job " +  job.getClass().getName());
                try {
                    // A failing job is only logged, and the loop and the other jobs carry on. The
                    // lock keeps an immediate sync from running the same jobs at once.
                    synchronized (this) {
                        job.execute(this);
                    }
                } catch (Exception e) {
                    Logger.warn(MainService.class, e.getMessage(), e);
                }
                // Stamped with the time the pass started, even when the job threw, so a failing
                // job waits a full interval before it runs again.
                t.setElement2(currentTime);
            }

            // At least 1 ms, so a job with a 0 second interval does not make the loop run with no
            // pause.
            long timeToWait = Math.max(1, lowestSleepTime);

            Logger.info(MainService.class,
                    "Sleeping for " +  timeToWait + " milliseconds");
            // An interrupt only ends the sleep early; the loop then checks destroyed again.
            try {
                // Warte
                Thread.sleep(timeToWait);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Only clears INSTANCE when no newer instance has replaced it.
        if (INSTANCE == this) {
            INSTANCE = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @SuppressWarnings("unchecked")
    public <T extends Job> T getJob(Class<T> clazz) {
        // Throws NullPointerException for a class not registered in the constructor; the cast
        // holds because each key is its job's own class.
        return (T)this.jobList.get(clazz).getElement1();
    }

    public interface MainServiceAction {
        public void execute(MainService service);
    }

    /**
     * Before the service exists, the action is queued and later run by onCreate. Afterwards
     * it runs at once on the calling thread.
     */
    public static void executeOnMainService(MainServiceAction action) {
        if (INSTANCE == null) {
            actions.add(action);
        } else {
            action.execute(INSTANCE);
        }
    }

    /**
     * Does nothing if the service does not exist.
     */
    public static void syncAllImmediate() {
        if (INSTANCE != null) {
            INSTANCE.syncAllImmediateInternal();
        }
    }

    /**
     * Runs every SyncJob on the caller's thread without updating the last run times, so the
     * regular schedule is unchanged. An exception stops the remaining jobs. It waits for a job the
     * loop is running.
     */
    private synchronized void syncAllImmediateInternal() {

        jobList.values().forEach(tupel -> {

            Job job = tupel.getElement1();

            if (job instanceof SyncJob) {
                job.execute(this);
            }
        });
    }

}
