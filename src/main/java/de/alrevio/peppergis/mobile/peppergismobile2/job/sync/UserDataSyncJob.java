/*
 * Fetches the user's data from the main server as a protobuf UserData message and copies it into
 * the locally stored user record. It then passes the raw result to the optional caller handler,
 * and signals a change when one occurred. After every byte response it reads the user's init-sync
 * flag, and while that flag is not true it requests all time data once and merges it into local
 * schedule entries. The merge makes three passes over the same block list: one collects tour
 * entries that already exist, one collects area tour entries, and the last saves only entries not
 * already present. Each DAO is released in a finally block before the next one is opened.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.MainServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.TimeServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.HistoryTourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.HistoryTourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.MainDaoImpl;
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
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.Parcel;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PrimitiveUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.UserUtil;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.ralsarix.util.datatypes.Quad;
import org.ralsarix.util.datatypes.Tripel;
import org.ralsarix.util.datatypes.Tupel;

public class UserDataSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler> {

    /**
     * The caller's handler may be null, so every forward to it is guarded.
     */
    @Override
    public void executeImmediate(final Context context, final SyncJobServerRequestResultHandler serverRequestResultHandler, boolean useHandler) {
        new MainServerRequestObjectImpl(context, useHandler).fetchUserData(new ServerRequestResultHandler() {
            @Override
            public void handleResult(String result) {
                if(serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleResult(result);
                }
            }

            @Override
            public void handleResult(byte[] result) {
                // If parsing fails, the error is logged and userData stays null. The local user is
                // then left untouched, but the handler still receives the raw bytes and the time
                // sync still runs.
                Mobile.UserData userData = null;

                try {
                    userData = Mobile.UserData.parseFrom(result);
                }
                catch (InvalidProtocolBufferException ipbe) {
                    Logger.error(UserDataSyncJob.class, ipbe.getMessage(), ipbe);
                }

                boolean dataChanged = false;

                if(userData != null) {
                    MainDao mainDao = null;

                    try {
                        mainDao = MainDaoImpl.newInstance(context, false);

                        UserDo user = mainDao.getUserDo();

                        // The transfer reports whether anything changed. Its third argument is the
                        // stored init-sync flag, with null treated as false.
                        dataChanged = UserUtil.transferUserDataToUserDo(userData, user, PrimitiveUtil.nullToFalse(user.getInitSync()), mainDao);

                        // The user is saved whether or not the transfer reported a change.
                        mainDao.saveOrUpdate(user);
                    }
                    finally {
                        // Releasing in finally frees the DAO even when the transfer or the save
                        // throws.
                        if(mainDao != null) {
                            mainDao.release();
                        }
                    }
                }

                if(serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleResult(result);
                    // onDataChanged is called only after handleResult has received the bytes, and
                    // only when the transfer reported a change.
                    if(dataChanged) {
                        serverRequestResultHandler.onDataChanged();
                    }
                }

                // This runs even when parsing failed or no handler was given, so the init-time
                // fetch depends only on the stored flag.
                syncTimesIfNecessary(context, useHandler);
            }

            @Override
            public void handleCommunicationException(CommunicationException ce) {
                if(serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleCommunicationException(ce);
                }
            }
        });
    }

    /**
     * Builds a local Parcel from a proto parcel, field by field, using the no-argument constructor
     * when the input is null.
     */
    private Parcel createParcel(Mobile.Parcel protoParcel) {
        Parcel ret;

        if(protoParcel == null) {
            ret = new Parcel();
        }
        else {
            ret = new Parcel(protoParcel.getCountry(),
                             protoParcel.getPostcode(),
                             protoParcel.getCity(),
                             protoParcel.getDistrict(),
                             protoParcel.getStreet(),
                             protoParcel.getHousenumber(),
                             protoParcel.getHousenumberExtension(),
                             protoParcel.getLat(),
                             protoParcel.getLon(),
                             protoParcel.getId());
        }

        return ret;
    }

    /*Times are only synchronized here for users whose initial synchronisation is not done yet.
    * For them, all times are fetched once from the server and stored locally.
    */
    private void syncTimesIfNecessary(Context context, boolean useHandler) {
        // The flag is read in its own short DAO session, which ends before the network request
        // starts.
        MainDao mainDao = null;
        boolean init = false;

        try {
            mainDao = MainDaoImpl.newInstance(context, false);

            UserDo user = mainDao.getUserDo();

            // A null flag counts as false, so a user never marked as synced triggers the full time
            // fetch.
            init = PrimitiveUtil.nullToFalse(user.getInitSync());
        }
        finally {
            if(mainDao != null) {
                mainDao.release();
            }
        }

        // Once the flag is true, no time request is made at all.
        if(!init) {
            new TimeServerRequestObjectImpl(context, useHandler).fetchAllTimesInit(new ServerRequestResultHandler() {
                @Override
                public void handleResult(byte[] result) {
                    try {
                        Mobile.TimeDataBlockList blockList = Mobile.TimeDataBlockList.parseFrom(result);

                        syncTimes(blockList, context);
                    }
                    catch(InvalidProtocolBufferException ipbe) {}
                }

                @Override
                public void handleResult(String result) {}

                @Override
                public void handleCommunicationException(CommunicationException ce) {}
            });
        }
    }

    /**
     * Existing entries are keyed by type and epoch milliseconds. For example, if a stored tour
     * already has (STOP, 1000), an incoming STOP at 1000 is skipped, while a START at 1000 is
     * saved.
     */
    private void syncTimes(Mobile.TimeDataBlockList blockList, Context context) {
        //tours by their external id
        Map<Long, TourDo> tourByExternalId = new HashMap<>();
        //type / time combinations
        Map<Long, Set<Tupel<ScheduleEntryType, Long>>> tourEntries = new HashMap<>();

        //load current schedule entries by their parent tours
        TourDao tourDao = null;

        try {
            tourDao = TourDaoImpl.newInstance(context, true);

            for(Mobile.TimeDataBlock block : blockList.getTimeDataBlocksList()) {
                if(block.hasTour()) {
                    long externalId = block.getTour().getId();

                    TourDo tour = tourDao.getTourByExternalId(externalId);

                    // A null tour is stored too. The write pass then finds null for that id and
                    // saves none of that block's entries.
                    tourByExternalId.put(externalId, tour);

                    if(tour != null) {
                        Collection<TourScheduleEntryDo> tourEntryList = tour.getTourScheduleEntries(tourDao);

                        // The set holds (type, millisecond time) pairs, so matching needs both to
                        // be equal down to the millisecond.
                        tourEntries.put(externalId, tourEntryList.stream().map((TourScheduleEntryDo tsed) -> {return new Tupel<ScheduleEntryType, Long>(tsed.getType(), tsed.getTime().getTime());})
                                                                          .collect(Collectors.toSet()));
                    }
                }
            }

        }
        finally {
            if(tourDao != null) {
                tourDao.release();
            }
        }

        //area tours by layer, area, delivery round and day
        Map<Quad<String, String, String, Tripel<?, ?, ?>>, HistoryAreaTourDo> areaTourByKey = new HashMap<>();
        //type / time combinations
        Map<Quad<String, String, String, Tripel<?, ?, ?>>, Set<Tupel<ScheduleEntryType, Long>> > areaEntries = new HashMap<>();

        //load current schedule entries by their parent area tours
        HistoryTourDao historyTourDao = null;

        try {
            historyTourDao = HistoryTourDaoImpl.newInstance(context, true);

            for(Mobile.TimeDataBlock block : blockList.getTimeDataBlocksList()) {
                if(block.hasArea()) {
                    String layer = block.getArea().getLayer();
                    String area = block.getArea().getArea();
                    String deliveryRound = block.getArea().getDeliveryRound();
                    Date date = new Date(block.getArea().getDate());

                    // The write pass rebuilds this exact key from the same block fields, so both
                    // passes must derive it the same way.
                    Tripel<?, ?, ?> tripel = TimeUtil.getDayTripel(date);

                    // The lookup uses the full date, while the key uses the day triple. If two
                    // blocks produce the same key, the later put wins.
                    HistoryAreaTourDo tour = historyTourDao.getHistoryAreaTour(layer, area, deliveryRound, date);

                    Quad<String, String, String, Tripel<?, ?, ?>> quad = new Quad<>(layer, area, deliveryRound, tripel);

                    areaTourByKey.put(quad, tour);

                    // The entry set is only stored when a local area tour exists, so a non-null
                    // tour in the map always has a matching set.
                    if(tour != null) {
                        Collection<AreaScheduleEntryDo> areaEntryList = tour.getAreaScheduleEntries(historyTourDao);

                        areaEntries.put(quad, areaEntryList.stream().map((AreaScheduleEntryDo ased) -> {return new Tupel<ScheduleEntryType, Long>(ased.getType(), ased.getTime().getTime());})
                                                                  .collect(Collectors.toSet()));
                    }
                }
            }
        }
        finally {
            if(historyTourDao != null) {
                historyTourDao.release();
            }
        }

        TimeDao timeDao = null;

        try {
            timeDao = TimeDaoImpl.newInstance(context, false);

            for(Mobile.TimeDataBlock block : blockList.getTimeDataBlocksList()) {
                for(Mobile.TimeDataBlockEntry entry : block.getEntriesList()) {
                    // For an entry type outside the four cases below, type stays null and the
                    // entry is still processed.
                    ScheduleEntryType type = null;

                    switch(entry.getType()) {
                        case STOP: {
                            type = ScheduleEntryType.STOP;
                            break;
                        }
                        case PAUSE_STOP: {
                            type = ScheduleEntryType.PAUSE_STOP;
                            break;
                        }
                        case START: {
                            type = ScheduleEntryType.START;
                            break;
                        }
                        case PAUSE_START: {
                            type = ScheduleEntryType.PAUSE_START;
                            break;
                        }
                    }

                    // The proto time is read as epoch milliseconds, the same unit as the stored
                    // times it is compared with.
                    Date time = new Date(entry.getTime());

                    AbstractScheduleEntryDo saveable = null;

                    // Area is checked first, so a block that has both an area and a tour is
                    // handled as an area block.
                    if (block.hasArea()) {
                        String layer = block.getArea().getLayer();
                        String area = block.getArea().getArea();
                        String deliveryRound = block.getArea().getDeliveryRound();
                        Tripel<?, ?, ?> tripel = TimeUtil.getDayTripel(new Date(block.getArea().getDate()));

                        Quad<String, String, String, Tripel<?, ?, ?>> quad = new Quad<>(layer, area, deliveryRound, tripel);

                        HistoryAreaTourDo historyTour = areaTourByKey.get(quad);

                        // Blocks whose area tour is not stored locally produce no entry.
                        if (historyTour != null) {
                            Set<Tupel<ScheduleEntryType, Long>> existing = areaEntries.get(quad);

                            // The existing set is not updated as entries are saved, so it only
                            // holds what was stored before this pass.
                            if (!existing.contains(new Tupel<ScheduleEntryType, Long>(type, time.getTime()))) {
                                saveable = new AreaScheduleEntryDo(type, time, true, historyTour);
                            }
                        }
                    }
                    else if(!block.hasTour()) {
                        //default schedule entries are always created
                        saveable = new DefaultScheduleEntryDo(type, time, true);
                    }
                    else {
                        // The external tour id is the same key the first pass used to fill both
                        // tour maps.
                        long tourId = block.getTour().getId();

                        TourDo tour = tourByExternalId.get(tourId);

                        // Blocks whose tour is not stored locally produce no entry.
                        if(tour != null) {
                            Set<Tupel<ScheduleEntryType, Long>> existing = tourEntries.get(tourId);

                            if(!existing.contains(new Tupel<ScheduleEntryType, Long>(type, time.getTime()))) {
                                saveable = new TourScheduleEntryDo(type, time, true, tour);
                            }
                        }
                    }

                    // saveable stays null for entries already present and for blocks with no
                    // matching local tour or area tour.
                    if(saveable != null) {
                        timeDao.saveOrUpdate(saveable);
                    }
                }
            }
        }
        finally {
            // Released in finally, so the DAO is freed even when a save throws.
            if(timeDao != null) {
                timeDao.release();
            }
        }
    }
}
