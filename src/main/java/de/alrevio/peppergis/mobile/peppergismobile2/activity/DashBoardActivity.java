/*
 * Shows the home dashboard: a user-name header plus six tiles, three of which show live counts of
 * open messages, objections and runnable tours. onCreate starts the main and geo-tracking
 * foreground services once per process and builds layoutConfig before the base setup runs. It then
 * registers two refresh callbacks with MainService jobs and starts the two-stage location
 * permission flow. fillData binds each layoutConfig entry into a slot of the double-entry rows and
 * captures the subtext views used for counts. Counts come from loadValues, which reads local DAOs,
 * and from job callbacks, which are posted to the main looper. Both paths end in
 * refreshMessageViews, which writes only into views that have been captured.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.alrevio.peppergis.mobile.peppergismobile2.BuildConfig;
import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.MessageJobRefreshActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh.WorkTimeJobRefreshActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.HistoryTourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.HistoryTourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DefaultScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.MainService;
import de.alrevio.peppergis.mobile.peppergismobile2.job.activity.MessageActivityRefreshJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.activity.WorkTimeActivityRefreshJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.tracking.GeoTrackingService;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PrimitiveUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.WidgetUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Quad;
import org.ralsarix.util.datatypes.Tupel;

public class DashBoardActivity extends AbstractActivity {
    /**
     * Callback handed to the work-time refresh job; it asks for week and month figures but not day
     * figures, and forwards each result to the private refresh overload.
     */
    private WorkTimeJobRefreshActivity workTimeJobRefreshActivity=new WorkTimeJobRefreshActivity() {
        @Override
        public void refresh(WorkTime workTime) {
            DashBoardActivity.this.refresh(workTime);
        }

        @Override
        public boolean needsDay() {
            return false;
        }

        @Override
        public boolean needsWeek() {
            return true;
        }

        @Override
        public boolean needsMonth() {
            return true;
        }
    };
    /**
     * Callback handed to the message refresh job; needsOpenCounts returning true asks the job to
     * supply the open message, objection and tour counts that the dashboard subtexts display.
     */
    private MessageJobRefreshActivity messageJobRefreshActivity=new MessageJobRefreshActivity() {
        @Override
        public void refresh(MessageRefreshObject messageRefreshObject) {
            DashBoardActivity.this.refresh(messageRefreshObject);
        }

        @Override
        public boolean needsOpenCounts() {
            return true;
        }
    };



    /**
     * One entry per tile: title string resource, drawable resource, click handler and an optional
     * consumer that receives the tile's subtext view. Order matters, because fillData puts entry i
     * into row i/2, slot i%2, so the six entries fill the three double-entry rows listed in
     * getElementIds.
     */
    private List<Quad<Integer, Integer,OnClickListener,Consumer<TextView>>> layoutConfig;
    /**
     * Static, so they survive recreation of the activity within the same process; services are
     * started and the permission flow is run at most once per process.
     */
    private static boolean serviceStarted =false;
    private static boolean geoTrackingPermissionAsked=false;

    /**
     * Boolean intent extra read in onCreate; when true, a full sync is started as soon as the main
     * service is available.
     */
    public static final String RUN_SYNC_IMMEDIATE_KEY="runSyncImmediate";

    /**
     * These three are filled by the layoutConfig consumers during fillData and stay null until
     * then; refreshMessageViews skips any that are still null.
     */
    private TextView openMessageTextView;
    private TextView openObjectionTextView;
    private TextView tourCountTextView;

    @Override
    protected int[] getElementIds() {
        // One user header followed by three two-tile rows, which together hold the six
        // layoutConfig entries.
        return new int[]{
                R.layout.dashboard_user_element_1,
                R.layout.dashboard_double_entry,
                R.layout.dashboard_double_entry,
                R.layout.dashboard_double_entry
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(!serviceStarted){
            startServices();
            serviceStarted=true;
        }
        // Built before super.onCreate so that it is already set when the base setup runs; entries
        // with a null fourth element leave their subtext untouched.
        layoutConfig=Arrays.asList(
                new Quad<>(
                        R.string.workingTimes,
                        R.drawable.worktime_icon,
                        v -> startWorkingTimes(),null
                ),
                new Quad<>(
                        R.string.messages,
                        R.drawable.message_icon,
                        v -> startCommunication(CommunicationActivity.Tab.MESSAGES,CommunicationActivity.MessageView.OVERVIEW),
                        textView -> this.openMessageTextView = textView
                ),
                new Quad<>(
                        R.string.objections,
                        R.drawable.objection_icon,
                        v -> startCommunication(CommunicationActivity.Tab.OBJECTIONS,CommunicationActivity.ObjectionView.OVERVIEW),
                        textView -> this.openObjectionTextView = textView
                ),
                new Quad<>(
                        R.string.tours,
                        R.drawable.tour_icon,
                        v -> startRegistration(),
                        textView -> this.tourCountTextView = textView
                ),
                new Quad<>(
                        R.string.statistic,
                        R.drawable.statistic_icon,
                        v -> viewStatistic(),null
                ),
                new Quad<>(
                        R.string.requests,
                        R.drawable.request_icon,
                        v -> startCommunication(CommunicationActivity.Tab.REQUESTS,CommunicationActivity.RequestView.OVERVIEW),null
                )
        );

        super.onCreate(savedInstanceState);

        // After acceptance the terms screen asks for a sync at once; it runs off the UI thread as
        // soon as the main service exists.
        if (getIntent().getBooleanExtra(RUN_SYNC_IMMEDIATE_KEY, false)) {
            MainService.executeOnMainService(ms -> new Thread(MainService::syncAllImmediate).start());
        }

        // Registers both callbacks once the main service exists; onResume re-registers only the
        // message callback.
        MainService.executeOnMainService(ms->{
            ms.getJob(WorkTimeActivityRefreshJob.class).setActiveActivity(workTimeJobRefreshActivity);
            ms.getJob(MessageActivityRefreshJob.class).setActiveActivity(messageJobRefreshActivity);
        });


        if(!geoTrackingPermissionAsked){
            doGeoTrackPermission();
            geoTrackingPermissionAsked=true;
        }
    }

    /**
     * Splits the missing permissions into a foreground stage (fine and coarse location) and a
     * background stage. When both stages are missing, only stage 1 is requested now and stage 2 is
     * kept in geoPermissions2 for onRequestPermissionsResult to chain. Each request is posted
     * through a Handler, so it runs after the current callback returns rather than inside
     * onCreate.
     */
    private void doGeoTrackPermission(){
        boolean needsFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        boolean needsCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        boolean needsBackgroundLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager .PERMISSION_GRANTED;
        
        // background location has to be requested after the foreground permissions were granted
        List<String> stage1Permissions=new LinkedList<>();
        List<String> stage2Permissions=new LinkedList<>();
        if(needsFineLocation)stage1Permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if(needsCoarseLocation)stage1Permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if(needsBackgroundLocation)stage2Permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        boolean needsStage1Request=!stage1Permissions.isEmpty();
        boolean needsStage2Request=!stage2Permissions.isEmpty();
        if(needsStage1Request){
            String[] permissions=new String[stage1Permissions.size()];
            stage1Permissions.toArray(permissions);
            if(needsStage2Request){
                // geoPermissions2 is only set when both stages are missing; it is the sole source
                // for the chained stage-2 request.
                stage2Permissions.toArray(this.geoPermissions2 =new String[stage2Permissions.size()]);
            }
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    requestPermissions(permissions,PERMISSION_REQUEST_ID_1);
                }
            });
        }else if(needsStage2Request){
            String[] permissions=new String[stage2Permissions.size()];
            stage2Permissions.toArray(permissions);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    requestPermissions(permissions,PERMISSION_REQUEST_ID_2);
                }
            });
        }
    }

    /**
     * Pending background permission, set in doGeoTrackPermission and cleared once it has been
     * requested.
     */
    private String[] geoPermissions2;
    private static final int PERMISSION_REQUEST_ID_1=1;
    private static final int PERMISSION_REQUEST_ID_2=2;

    /**
     * ok starts true and is only cleared by a denied entry in a result for request id 1 or 2, so
     * one denial stops the chain. An empty grantResults array also leaves ok true. A granted stage
     * 1 triggers the stored stage-2 request, and a granted stage 2 starts GeoTrackingService.
     */
    @Override

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean ok=true;
        if(requestCode!=PERMISSION_REQUEST_ID_1
                &&requestCode!=PERMISSION_REQUEST_ID_2){

        }else{
            for(int i=0; i< grantResults.length; i++){
                if(grantResults[i]!=PackageManager.PERMISSION_GRANTED)ok=false;
            }
        }
        if(ok) {
            switch(requestCode) {
                case PERMISSION_REQUEST_ID_1: {
                    if(geoPermissions2!=null&&geoPermissions2.length>0) {
                        requestPermissions(geoPermissions2, PERMISSION_REQUEST_ID_2);
                        // Cleared after use, so a later id-1 result does not request background
                        // location a second time.
                        geoPermissions2 = null;
                    }
                    break;
                }
                case PERMISSION_REQUEST_ID_2: {
                    startForegroundService(new Intent(this, GeoTrackingService.class));
                    break;
                }
                default:{
                    
                }
            };
        }
    }
    /**
     * Starts both services as foreground services; called once per process through the
     * serviceStarted flag.
     */
    private void startServices(){
        Intent intent = new Intent(this, MainService.class);
        startForegroundService(intent);
        Intent intent2 = new Intent(this, GeoTrackingService.class);
        startForegroundService(intent2);
    }

    /**
     * loadValues runs before the loop, so on a first pass the count views are still null and its
     * counts are not shown. They appear on the next loadValues, as in onResume, or on the next job
     * refresh.
     */
    @Override
    protected void fillData(Intent intent) {
        loadValues();
        int i=0;
        for(Quad<Integer, Integer,OnClickListener,Consumer<TextView>> quad:layoutConfig){
            // Two entries share one row. For example, i=3 (tours) gives index 1 and an odd i, so
            // it uses text2/image2/entry2/subtext2 of the second row.
            final int index=i/2;
            View parent=getDoubleEntryViews().get(index);
            TextView textView;
            ImageView imageView;
            View container;
            TextView subText;
            if(i%2==0){
                textView=parent.findViewById(R.id.text1);
                imageView=parent.findViewById(R.id.image1);
                container=parent.findViewById(R.id.entry1);
                subText=parent.findViewById(R.id.subtext1);
            }else{
                textView=parent.findViewById(R.id.text2);
                imageView=parent.findViewById(R.id.image2);
                container=parent.findViewById(R.id.entry2);
                subText=parent.findViewById(R.id.subtext2);
            }
            textView.setText(quad.getElement1());
            Integer imageResouurce = quad.getElement2();
            // The drawable id is a boxed Integer; a null value leaves the layout's default image
            // in place.
            if(imageResouurce!=null){
                imageView.setImageResource(imageResouurce);
            }
            // The whole slot container is clickable, not only the text or image.
            container.setOnClickListener(quad.getElement3());
            if(quad.getElement4()!=null){
                // Hands the subtext view to the consumer, which stores it in the matching count
                // field.
                quad.getElement4().accept(subText);
            }




            ++i;
        }
    }
    /**
     * Each DAO is opened with newInstance(this, true) and released in its own finally block, so it
     * is freed even when a query throws. The counts then start at 0 and the exception propagates.
     */
    private void loadValues(){
        UserDo user=null;
        MainDao mDao=null;
        try {
            mDao = MainDaoImpl.newInstance(this,true);
            user = mDao.getUserDo();
        }finally {
            if(mDao!=null){
                mDao.release();
            }
        }
        String userName=null;
        if(user!=null){
            String firstName=user.getFirstName();
            String lastName=user.getLastName();
            // Each part is trimmed separately and joined with one space. For example, a null first
            // name and "Meyer" give " Meyer".
            userName=StringUtil.nullToEmpty(firstName).trim()+" "
                    +StringUtil.nullToEmpty(lastName).trim();
        }
        // userName stays null when no user is stored; that case and a blank name both display "?".
        if(StringUtil.isBlank(userName))userName="?";
        ((TextView) findViewById(R.id.userElement1Name)).setText(userName);
        int openMessages=0;
        int openObjections=0;
        int openTours=0;

        CommunicationDao commDao=null;
        try {
            commDao= CommunicationDaoImpl.newInstance(this,true);
            openMessages=commDao.countOpenMessages();
        }finally {
            if(commDao!=null)commDao.release();
        }

        ObjectionDao objectionDao=null;
        try {
            objectionDao = ObjectionDaoImpl.newInstance(this,true);
            openObjections=objectionDao.countOpenObjections();
        }finally {
            if(objectionDao!=null)objectionDao.release();
        }



        Date now=new Date();
        TourDao tourDao=null;
        try {
            tourDao=TourDaoImpl.newInstance(this,true);
            // Tours are fetched for the window from the start of the day three days ago to the
            // start of the day four days ahead. Of these, only tours that TourUtil.isRunnable
            // accepts for now and the BuildConfig tour gaps are counted.
            for(Iterator<TourDo> tourIterator = tourDao.fetchToursFromTill(
                    TimeUtil.normalize(TimeUtil.add(now, Calendar.DAY_OF_YEAR, -3)),
                    TimeUtil.normalize(TimeUtil.add(now, Calendar.DAY_OF_YEAR, 4))).iterator(); tourIterator.hasNext();){
                if(TourUtil.isRunnable(tourIterator.next().getDate(),now,BuildConfig.TOUR_START_PAST_GAP,BuildConfig.TOUR_START_FUTURE_GAP)){
                    ++openTours;
                }
            }
        }finally {
            if(tourDao!=null)tourDao.release();
        }

        TimeDao timeDao=null;
        try{
            timeDao= TimeDaoImpl.newInstance(DashBoardActivity.this,true);


            // History area tours use a window of exactly three days either side of now, without
            // normalizing to day starts, and their own BuildConfig gaps. Runnable ones are added
            // to the same openTours total.
            List<HistoryAreaTourDo> hatdList=timeDao.fetchAreaScheduleFromTill(
                    TimeUtil.add(now,Calendar.DAY_OF_YEAR,-3),
                    TimeUtil.add(now,Calendar.DAY_OF_YEAR,3));
                for(HistoryAreaTourDo hatd:hatdList){
                    if(TourUtil.isRunnable(hatd.getDate(),now,BuildConfig.HISTORY_AREA_TOUR_START_PAST_GAP,BuildConfig.HISTORY_AREA_TOUR_START_FUTURE_GAP))++openTours;
                }
            }finally {
            if(timeDao!=null)timeDao.release();
        }
        // ui=false because loadValues is called from fillData and onResume, which already run on
        // the UI thread.
        refreshMessageViews(openMessages, openObjections, openTours, false);
    }
    

    private void startWorkingTimes(){
        startActivity(new Intent(this, WorkingTimeActivity.class));
    }
    /**
     * Resumes a running registration when there is one. Otherwise it opens the chooser only if the
     * tour window or the history area tour window has at least one entry, and shows a warning
     * dialog if both are empty.
     */
    private void startRegistration(){

        Tupel<RegistrationType, Long> tupel=getCurrentRunningRegistration();
        if(tupel==null){
            Date now=new Date();
            boolean next=false;
            TourDao tourDao=null;
            try {
                tourDao = TourDaoImpl.newInstance(this, true);
                int nextTourCount = tourDao.countToursForDay(
                        TimeUtil.normalize(TimeUtil.add(now, Calendar.DAY_OF_YEAR, -3)),
                        TimeUtil.normalize(TimeUtil.add(now, Calendar.DAY_OF_YEAR, 4)));
                next = nextTourCount > 0;
            }finally {
                if(tourDao!=null)tourDao.release();
            }
            // History area tours are only counted when no regular tour was found, since one hit is
            // enough to open the chooser.
            if (!next) {
                HistoryTourDao hTourDao = null;
                try {
                    hTourDao = HistoryTourDaoImpl.newInstance(this, true);
                    int nextTourCount = hTourDao.countHistoryAreaToursForDay(
                            TimeUtil.normalize(TimeUtil.add(now, Calendar.DAY_OF_YEAR, -3)),
                            TimeUtil.normalize(TimeUtil.add(now, Calendar.DAY_OF_YEAR, 4)));
                    next = nextTourCount > 0;
                }finally {
                    if(hTourDao!=null)hTourDao.release();
                }
            }
            if(next){
                startRegistrationSelection();
            }else{
                WidgetUtil.showDialogMessage(this,R.string.noRegistrationElementsAvialable,R.string.warning);
            }
        }else{
            startRegistration(tupel);
        }
        
    }
    private void startRegistrationSelection(){
        startActivity(new Intent(this, RegistrationChooseActivity.class));
    }
    /**
     * Passes the type and id as extras; for RegistrationType.NONE the id extra is null.
     */
    private void startRegistration(Tupel<RegistrationType,Long> tupel){
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("registration_type",tupel.getElement1());
        intent.putExtra("registration_id",tupel.getElement2());
        startActivity(intent);
    }
    /**
     * Compares the latest default, area and tour schedule entries. At most one may be running:
     * more than one throws a RuntimeException after the DAO is released in finally. None running
     * returns null, which sends startRegistration to the chooser path.
     */
    private Tupel<RegistrationType,Long> getCurrentRunningRegistration(){
        Tupel<RegistrationType,Long> ret=null;
        TimeDao timeDao=null;
        try{

            timeDao = TimeDaoImpl.newInstance(this, true);
            DefaultScheduleEntryDo defaultScheduleEntry = timeDao.getLastDefaultScheduleEntry();
            AreaScheduleEntryDo areaScheduleEntry = timeDao.getLastAreaScheduleEntry();
            TourScheduleEntryDo tourScheduleEntry = timeDao.getLastTourScheduleEntry();
            boolean defaultRunning=determineRunning(defaultScheduleEntry);
            boolean areaRunning=determineRunning(areaScheduleEntry);
            boolean tourRunning=determineRunning(tourScheduleEntry);
            if(PrimitiveUtil.isMoreThanOneTrue(defaultRunning,areaRunning,tourRunning)){
                throw new RuntimeException();
            }
            // The three checks are exclusive once the multiple-running case has thrown, so at most
            // one of them assigns ret.
            if(defaultRunning){
                ret=new Tupel<>(RegistrationType.NONE,null);
            }
            if(areaRunning){
                ret=new Tupel<>(RegistrationType.AREA,areaScheduleEntry.getAreaScheduleId());
            }
            if(tourRunning){
                ret=new Tupel<>(RegistrationType.TOUR,tourScheduleEntry.getTourId());
            }

        } finally {
            if(timeDao!=null)timeDao.release();
        }
        return ret;
    }
    private void viewStatistic(){
        startActivity(new Intent(this,StatisticActivity.class));
    }
    
    /**
     * The tab and the view enum are passed as Serializable extras under "tab" and "view"; the view
     * type differs per tab (message, objection or request view).
     */
    private void startCommunication(CommunicationActivity.Tab tab,Enum<?> view){
        startActivity(new Intent(this,CommunicationActivity.class).putExtra("tab",tab)
                .putExtra("view",view));
    }
    /**
     * An entry counts as running when its last type is START, PAUSE_START or PAUSE_STOP; a null
     * entry and any other type give false.
     */
    private boolean determineRunning(AbstractScheduleEntryDo entry){
        if(entry!=null){
            ScheduleEntryType type=entry.getType();
            switch (type){
                case START:
                case PAUSE_START:
                case PAUSE_STOP: return true;
            }
        }
        return false;
    }


    @Override
    protected Tupel<Integer, OnClickListener> getLeftImage() {
        return null;
    }

    /**
     * Reloads all counts from the database on each return to the screen and re-registers the
     * message callback with the main service.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadValues();
        MainService.executeOnMainService(ms->{
            ms.getJob(MessageActivityRefreshJob.class).setActiveActivity(messageJobRefreshActivity);
        });
    }

    /**
     * Launches the home screen instead of calling super, so back never finishes the dashboard; it
     * stays in the task beneath.
     */
    @Override
    public void onBackPressed()
    {
        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(setIntent);
    }


    private void refresh(WorkTimeJobRefreshActivity.WorkTime workTime){

    }

    /**
     * Posts to the main looper (ui=true) because views may only be changed on the UI thread.
     */
    private void refresh(MessageJobRefreshActivity.MessageRefreshObject messageRefreshObject){
        refreshMessageViews(messageRefreshObject.getOpenMessageCount(), messageRefreshObject.getOpenObjectionCount(),
                messageRefreshObject.getOpenTourCount(),true);
    }
    /**
     * Either posts the update to the main looper or applies it directly, depending on ui; both
     * paths end in the three-argument overload.
     */
    private void refreshMessageViews(int openMessageCount,int openObjectionCount,
                                     int openToursCount,boolean ui){
        if(ui){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshMessageViews(openMessageCount, openObjectionCount, openToursCount);
                }
            });
        }else{
            refreshMessageViews(openMessageCount, openObjectionCount, openToursCount);
        }
    }
    /**
     * Uses Optional.ofNullable so that a count view not yet captured by fillData is skipped
     * instead of causing a NullPointerException.
     */
    private void refreshMessageViews(int openMessageCount,int openObjectionCount,
                                     int openToursCount
    ){
        Optional.ofNullable(openMessageTextView).ifPresent(e->e.setText(Integer.toString(openMessageCount)));
        Optional.ofNullable(openObjectionTextView).ifPresent(e->e.setText(Integer.toString(openObjectionCount)));
        Optional.ofNullable(tourCountTextView).ifPresent(e->e.setText(Integer.toString(openToursCount)));
    }
}
