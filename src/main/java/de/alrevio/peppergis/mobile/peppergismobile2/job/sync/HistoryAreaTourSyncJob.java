/*
 * Synchronises the locally stored history area tours with the server in a single round trip.
 * createHistoryTourList reads every local tour and sends its id and version, the ids and versions
 * of its stops grouped by stop part, and a batch of geo positions. It also hands back the tour
 * records in request order and the ids of the geo tracking rows it sent. When bytes come back,
 * handleResultInternal pairs the response tours with the local tours by position, then deletes,
 * updates or inserts tours, stop parts and stops, and finally flags the sent geo tracking rows as
 * transmitted. A tour is not deleted while it belongs to the latest open schedule entry, or while
 * its schedule entries do not end in a fully transmitted STOP.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.HistoryTourRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.HistoryTourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.HistoryTourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaStopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaStopPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourGeoTrackingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.HistoryStopType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ParcelVipType;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.datatypes.Tripel;
import org.ralsarix.util.datatypes.Tupel;

public class HistoryAreaTourSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler> {

    /**
     * Passed as the maximum argument (the most positions sent per push) to getGeoPositions for every tour in the request.
     */
    private static final int MAX_GEO_POSITIONS_PER_PUSH = 30;

    /**
     * Builds the request from local data before sending. The tour records and the geo tracking ids
     * from that snapshot are captured by the callback, so the response is applied against exactly
     * what was sent.
     */
    @Override
    public void executeImmediate(final Context context, final SyncJobServerRequestResultHandler serverRequestResultHandler, final boolean useHandler) {
        final Tripel<Mobile.HistoryAreaTourList, List<HistoryAreaTourDo>, Collection<Long>> tourList = createHistoryTourList(context);
        HistoryTourRequestObjectImpl historyTourRequestObject = new HistoryTourRequestObjectImpl(context, useHandler);
        historyTourRequestObject.updateAndPullHistoryAreaTours(tourList.getElement1(), new ServerRequestResultHandler() {
            @Override
            public void handleResult(String serverResult) {
                // A String result is only passed on to the caller and changes no local data.
                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleResult(serverResult);
                }
            }
            @Override
            public void handleResult(byte[] serverResult) {
                try {
                    // Local reconciliation runs before the caller is notified. A response that
                    // cannot be parsed is rethrown as a RuntimeException, so the caller's
                    // handleResult is then never reached.
                    handleResultInternal(context, serverRequestResultHandler, serverResult, tourList.getElement2(), tourList.getElement3());
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e);
                }
                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleResult(serverResult);
                }
            }
            @Override
            public void handleCommunicationException(CommunicationException communicationException) {
                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleCommunicationException(communicationException);
                }
            }
        });
    }

    /**
     * Returns a Tripel of the request message, the local tour records in the same order as in the
     * message, and the ids of every geo tracking row whose position was put into the message. The
     * order of the second element matters, because handleResultInternal matches response tours to
     * these records by index.
     */
    private Tripel<Mobile.HistoryAreaTourList, List<HistoryAreaTourDo>, Collection<Long>> createHistoryTourList(Context context) {
        List<Long> ids = new LinkedList<>();

        // Starts as null so the finally block can tell whether newInstance failed before a DAO
        // existed.
        HistoryTourDao tourDao = null;
        List<HistoryAreaTourDo> historyAreaTourDos;
        Mobile.HistoryAreaTourList.Builder historyAreaTourListBuilder;
        try {
            tourDao = HistoryTourDaoImpl.newInstance(context, true);
            // Copied into a list so the iteration order fixed here can be replayed when the
            // response is matched.
            historyAreaTourDos = new ArrayList<>(tourDao.fetchAll(HistoryAreaTourDo.class));
            historyAreaTourListBuilder = Mobile.HistoryAreaTourList.newBuilder();
            for (HistoryAreaTourDo historyAreaTourDo : historyAreaTourDos) {
                // Each tour in the request is marked as versioned. In the response, a missing
                // version is what triggers deletion of the local tour.
                Mobile.HistoryAreaTour.Builder historyAreaTourBuilder = Mobile.HistoryAreaTour.newBuilder().setId(historyAreaTourDo.getExternalId()).setHasVersion(true).setVersion(historyAreaTourDo.getExternalVersion());
                for (HistoryAreaStopPartDo historyAreaStopPartDo : historyAreaTourDo.getHistoryAreaStopParts(tourDao)) {
                    Mobile.HistoryAreaStopPart.Builder historyAreaStopPartBuilder = Mobile.HistoryAreaStopPart.newBuilder();
                    for (HistoryAreaStopDo historyAreaStopDo : historyAreaStopPartDo.getHistoryAreaStops(tourDao)) {
                        Mobile.HistoryAreaStop.Builder historyAreaStopBuilder = Mobile.HistoryAreaStop.newBuilder().setId(historyAreaStopDo.getExternalId()).setHasVersion(true).setVersion(historyAreaStopDo.getExternalVersion());
                        historyAreaStopPartBuilder.addHistoryStops(historyAreaStopBuilder);
                    }
                    historyAreaTourBuilder.addHistoryAreaStopParts(historyAreaStopPartBuilder);
                }
                // The position list goes into this tour's message, and the ids are collected
                // across all tours so the rows can be marked transmitted once the server has
                // answered.
                Tupel<List<Mobile.GeoPosition>, Collection<Long>> changedGeoTracking = getGeoPositions(historyAreaTourDo.getHistoryAreaTourGeoTrackings(tourDao), MAX_GEO_POSITIONS_PER_PUSH);
                historyAreaTourBuilder.addAllGeoTrackings(changedGeoTracking.getElement1());
                ids.addAll(changedGeoTracking.getElement2());
                historyAreaTourListBuilder.addHistoryAreaTours(historyAreaTourBuilder);
            }
        } finally {
            // The DAO is released even if reading or building fails, so no DAO is held after an
            // exception.
            if (tourDao != null) {
                tourDao.release();
            }
        }

        return new Tripel<>(historyAreaTourListBuilder.build(), historyAreaTourDos, ids);
    }

    /**
     * Looks up the most recent schedule entry. If its type is START, PAUSE_START or PAUSE_STOP,
     * its area schedule id is returned. It returns null when there is no entry or the last entry
     * has any other type. deleteHistoryAreaTour compares this value with tour ids to spare that
     * tour.
     */
    private Long getUnsyncedHistoryAreaTourId(Context context) {

        Long unsyncedHistoryAreaTourId = null;

        TimeDao tourDao = null;
        try {
            tourDao = TimeDaoImpl.newInstance(context, true);
            AreaScheduleEntryDo lastAreaScheduleEntryDo = tourDao.getLastAreaScheduleEntry();
            if (lastAreaScheduleEntryDo != null) {
                switch (lastAreaScheduleEntryDo.getType()) {
                    case PAUSE_START:
                    case START:
                    case PAUSE_STOP:
                        unsyncedHistoryAreaTourId = lastAreaScheduleEntryDo.getAreaScheduleId();
                        break;
                }
            }
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }

        return unsyncedHistoryAreaTourId;
    }

    /**
     * Applies the server response to the local database. The local and response lists are walked
     * in parallel, so the nth response tour always describes the nth tour sent. Any response tours
     * left over are new ones. Afterwards, the geo tracking rows that were sent are flagged as
     * transmitted.
     */
    private void handleResultInternal(Context context, SyncJobServerRequestResultHandler serverRequestResultHandler, byte[] serverResult, List<HistoryAreaTourDo> historyAreaTourDos, Collection<Long> changedGeoTrackingIds) throws InvalidProtocolBufferException {

        Mobile.HistoryAreaTourList historyAreaTourList = Mobile.HistoryAreaTourList.parseFrom(serverResult);
        Iterator<HistoryAreaTourDo> historyAreaTourDoIterator = historyAreaTourDos.iterator();
        Iterator<Mobile.HistoryAreaTour> historyAreaTourIterator = historyAreaTourList.getHistoryAreaToursList().iterator();

        // Read through its own DAO before the DAO used for writing below is opened.
        Long unsyncedHistoryAreaTourId = getUnsyncedHistoryAreaTourId(context);

        HistoryTourDao tourDao = null;
        try {
            tourDao = HistoryTourDaoImpl.newInstance(context, false);
            InternalStorageHandler internalStorageHandler = new InternalStorageHandler(context);
            // Example: with local tours [A, B, C] and a response of [a, b], A is paired with a and
            // B with b. C gets null and therefore goes to deleteHistoryAreaTour.
            while (historyAreaTourDoIterator.hasNext()) {
                HistoryAreaTourDo historyAreaTourFromDb = historyAreaTourDoIterator.next();
                Mobile.HistoryAreaTour historyAreaTourFromList = historyAreaTourIterator.hasNext() ? historyAreaTourIterator.next() : null;
                // A missing partner, or a partner without a version, asks for the local tour to be
                // removed. deleteHistoryAreaTour can still refuse.
                if (historyAreaTourFromList == null || !historyAreaTourFromList.getHasVersion()) {
                    deleteHistoryAreaTour(tourDao, historyAreaTourFromDb, unsyncedHistoryAreaTourId);
                } else if (historyAreaTourFromList.getChangedMarker()) {
                    saveOrUpdate(tourDao, historyAreaTourFromList, historyAreaTourFromDb, internalStorageHandler);
                }
            }
            // Response tours beyond the number of local tours have no local record. They are
            // inserted only if they are both versioned and flagged as changed.
            while (historyAreaTourIterator.hasNext()) {
                Mobile.HistoryAreaTour historyAreaTourFromList = historyAreaTourIterator.next();
                if (historyAreaTourFromList.getHasVersion() && historyAreaTourFromList.getChangedMarker()) {
                    saveOrUpdate(tourDao, historyAreaTourFromList, null, internalStorageHandler);
                }
            }
            // Only the ids captured when the request was built are flagged, so positions recorded
            // after the request went out stay untransmitted.
            for (HistoryAreaTourGeoTrackingDo historyAreaTourGeoTrackingDo : tourDao.get(HistoryAreaTourGeoTrackingDo.class, changedGeoTrackingIds)) {
                historyAreaTourGeoTrackingDo.setTransmitted(true);
                tourDao.saveOrUpdate(historyAreaTourGeoTrackingDo);
            }
        } finally {
            if (tourDao != null) {
                tourDao.release();
            }
        }

    }

    /**
     * Copies all tour fields from the response into the given record, or into a new one when it is
     * null. The record is saved before its stop parts are written. Existing stop parts are then
     * matched to the response parts by position, and any local parts beyond the response's count
     * are deleted together with their stops.
     */
    private void saveOrUpdate(HistoryTourDao tourDao, Mobile.HistoryAreaTour historyAreaTourFromList, HistoryAreaTourDo historyAreaTourFromDb, InternalStorageHandler internalStorageHandler) {
        if (historyAreaTourFromDb == null) {
            historyAreaTourFromDb = new HistoryAreaTourDo(internalStorageHandler);
        }

        // The response date is passed to the Date(long) constructor, which reads it as
        // milliseconds since the epoch.
        historyAreaTourFromDb.setDate(new Date(historyAreaTourFromList.getDate()));
        historyAreaTourFromDb.setDeliveryRound(historyAreaTourFromList.getDeliveryRound());
        historyAreaTourFromDb.setDirectDeliveryLeafletAmount(historyAreaTourFromList.getDirectDeliveryLeafletAmount());
        historyAreaTourFromDb.setDurationInSeconds(historyAreaTourFromList.getDuration());
        historyAreaTourFromDb.setExternalId(historyAreaTourFromList.getId());
        historyAreaTourFromDb.setExternalVersion(historyAreaTourFromList.getVersion());
        historyAreaTourFromDb.setLayerName(historyAreaTourFromList.getLayerName());
        historyAreaTourFromDb.setManualLeafletAmount(historyAreaTourFromList.getManualLeafletAmount());
        historyAreaTourFromDb.setParcelLength(historyAreaTourFromList.getParcelLength());
        historyAreaTourFromDb.setShortcut(historyAreaTourFromList.getShortcut());
        historyAreaTourFromDb.setAreaName(historyAreaTourFromList.getAreaName());
        historyAreaTourFromDb.setStreetLength(historyAreaTourFromList.getStreetLength());
        historyAreaTourFromDb.setSubscriptionAmount(historyAreaTourFromList.getSubscriptionAmount());
        // Data taken from the server counts as already transmitted.
        historyAreaTourFromDb.setTransmitted(true);
        historyAreaTourFromDb.setWeeklyPaperAmount(historyAreaTourFromList.getWeeklyPaperAmount());
        historyAreaTourFromDb.setPdf(historyAreaTourFromList.getPdf().toByteArray());
        tourDao.saveOrUpdate(historyAreaTourFromDb);

        Iterator<HistoryAreaStopPartDo> historyAreaStopPartIterator = historyAreaTourFromDb.getHistoryAreaStopParts(tourDao).iterator();
        // The index of each part in the response becomes its sort order. For example, the third
        // response part gets sortOrder 2, whether it reuses an existing record or creates a new
        // one.
        int sortOrderInTour = 0;
        for (Mobile.HistoryAreaStopPart historyAreaStopPartFromList : historyAreaTourFromList.getHistoryAreaStopPartsList()) {
            HistoryAreaStopPartDo historyAreaStopPartFromDb = historyAreaStopPartIterator.hasNext() ? historyAreaStopPartIterator.next() : null;
            saveOrUpdate(tourDao, historyAreaStopPartFromList, historyAreaStopPartFromDb, sortOrderInTour, historyAreaTourFromDb);
            sortOrderInTour++;
        }
        // Local parts left over after all response parts are consumed have no counterpart on the
        // server and are removed.
        while (historyAreaStopPartIterator.hasNext()) {
            HistoryAreaStopPartDo historyAreaStopPartFromDb = historyAreaStopPartIterator.next();
            deleteHistoryStopPart(tourDao, historyAreaStopPartFromDb);
        }
    }

    /**
     * Creates the stop part with the tour and sort order, or updates the sort order of the
     * existing one, and saves it before handling its stops. Its stops are then reconciled by
     * position with the same pattern as the parts, and surplus local stops are deleted.
     */
    private void saveOrUpdate(HistoryTourDao tourDao, Mobile.HistoryAreaStopPart historyAreaStopPartFromList, HistoryAreaStopPartDo historyAreaStopPartFromDb, int sortOrderInTour, HistoryAreaTourDo historyAreaTourFromDb) {
        if (historyAreaStopPartFromDb == null) {
            historyAreaStopPartFromDb = new HistoryAreaStopPartDo(historyAreaTourFromDb, sortOrderInTour);
        } else {
            historyAreaStopPartFromDb.setSortOrder(sortOrderInTour);
        }

        tourDao.saveOrUpdate(historyAreaStopPartFromDb);

        Iterator<HistoryAreaStopDo> historyAreaStopIterator = historyAreaStopPartFromDb.getHistoryAreaStops(tourDao).iterator();
        int sortOrderInStopPart = 0;
        for (Mobile.HistoryAreaStop historyAreaStopFromList : historyAreaStopPartFromList.getHistoryStopsList()) {
            HistoryAreaStopDo historyAreaStopFromDb = historyAreaStopIterator.hasNext() ? historyAreaStopIterator.next() : null;
            saveOrUpdate(tourDao, historyAreaStopFromList, historyAreaStopFromDb, sortOrderInStopPart, historyAreaStopPartFromDb);
            sortOrderInStopPart++;
        }
        while (historyAreaStopIterator.hasNext()) {
            HistoryAreaStopDo historyAreaStopFromDb = historyAreaStopIterator.next();
            deleteHistoryAreaStop(tourDao, historyAreaStopFromDb);
        }
    }

    /**
     * Overwrites every stop field from the response, creating a new record when none exists at
     * this position. The stop is linked to the given part and gets its index within the part as
     * its sort order.
     */
    private void saveOrUpdate(HistoryTourDao tourDao, Mobile.HistoryAreaStop historyAreaStopFromList, HistoryAreaStopDo historyAreaStopFromDb, int sortOrderInStopPart, HistoryAreaStopPartDo historyAreaStopPartFromDb) {
        if (historyAreaStopFromDb == null) {
            historyAreaStopFromDb = new HistoryAreaStopDo();
        }

        Mobile.GeoPosition accessLocationFromList = historyAreaStopFromList.getAccessLocation();
        historyAreaStopFromDb.setAccessX(accessLocationFromList.getX());
        historyAreaStopFromDb.setAccessY(accessLocationFromList.getY());
        historyAreaStopFromDb.setExternalId(historyAreaStopFromList.getId());
        historyAreaStopFromDb.setExternalVersion(historyAreaStopFromList.getVersion());
        historyAreaStopFromDb.setHistoryAreaStopPart(historyAreaStopPartFromDb);
        historyAreaStopFromDb.setMetersFromStart(historyAreaStopFromList.getMetersFromStart());
        historyAreaStopFromDb.setSecondsFromStart(historyAreaStopFromList.getSecondsFromStart());
        historyAreaStopFromDb.setSortOrder(sortOrderInStopPart);
        Mobile.GeoPosition locationFromList = historyAreaStopFromList.getLocation();
        historyAreaStopFromDb.setX(locationFromList.getX());
        historyAreaStopFromDb.setY(locationFromList.getY());
        historyAreaStopFromDb.setCountry(historyAreaStopFromList.getCountry());
        historyAreaStopFromDb.setPostcode(historyAreaStopFromList.getPostcode());
        historyAreaStopFromDb.setCity(historyAreaStopFromList.getCity());
        historyAreaStopFromDb.setDistrict(historyAreaStopFromList.getDistrict());
        historyAreaStopFromDb.setStreet(historyAreaStopFromList.getStreet());
        historyAreaStopFromDb.setHouseNumber(historyAreaStopFromList.getHousenumber());
        historyAreaStopFromDb.setHouseNumberExtension(historyAreaStopFromList.getHousenumberExtension());
        // The proto enum is mapped by constant name, so Enum.valueOf throws
        // IllegalArgumentException if HistoryStopType has no constant of the same name.
        historyAreaStopFromDb.setType(HistoryStopType.valueOf(historyAreaStopFromList.getType().name()));
        historyAreaStopFromDb.setReceiverName(historyAreaStopFromList.getReceiverName());
        historyAreaStopFromDb.setIdentificationNumber(historyAreaStopFromList.getIdentificationNumber());
        historyAreaStopFromDb.setVipType(convert(historyAreaStopFromList.getVipType()));
        // The delivery information is always reset to an empty string on each server update.
        historyAreaStopFromDb.setDeliveryInformation("");
        tourDao.saveOrUpdate(historyAreaStopFromDb);
    }

    /**
     * Maps the three known VIP types one to one. Null, or any other value, becomes null.
     */
    private ParcelVipType convert(Mobile.HistoryAreaStop.VipType vipType) {
        if (vipType == null) {
            return null;
        }
        switch (vipType) {
            case CUSTOMER:
                return ParcelVipType.CUSTOMER;
            case ATTRIBUTE:
                return ParcelVipType.ATTRIBUTE;
            case OBJECTION_PERIOD:
                return ParcelVipType.OBJECTION_PERIOD;
            default:
                return null;
        }
    }

    /**
     * Deletes a tour with its stop parts, stops, geo trackings and schedule entries. It does
     * nothing if the tour's id equals the id from getUnsyncedHistoryAreaTourId, or if canBeDeleted
     * refuses.
     */
    private void deleteHistoryAreaTour(HistoryTourDao tourDao, HistoryAreaTourDo historyAreaTourDo, Long unsyncedHistoryAreaTourId) {
        // EqualsBuilder compares null-safely. A null unsynced id matches only a null tour id, so
        // when no schedule is open, every tour with an id goes on to the check.
        if (!new EqualsBuilder().append(historyAreaTourDo.getId(), unsyncedHistoryAreaTourId).isEquals()) {
            // The last element of this list is taken by canBeDeleted as the final schedule entry
            // of the tour.
            List<AreaScheduleEntryDo> areaScheduleEntries = tourDao.fetchChildren(AreaScheduleEntryDo.class, "area_schedule", Collections.singletonList(historyAreaTourDo), new String[]{"time"});
            if (canBeDeleted(historyAreaTourDo, areaScheduleEntries)) {
                for (HistoryAreaStopPartDo historyAreaStopPartDo : historyAreaTourDo.getHistoryAreaStopParts(tourDao)) {
                    deleteHistoryStopPart(tourDao, historyAreaStopPartDo);
                }
                for (HistoryAreaTourGeoTrackingDo historyAreaTourGeoTrackingDo : historyAreaTourDo.getHistoryAreaTourGeoTrackings(tourDao)) {
                    tourDao.delete(historyAreaTourGeoTrackingDo);
                }
                // Children are deleted before the tour: stops, then parts, then geo trackings.
                tourDao.delete(historyAreaTourDo);
                for (AreaScheduleEntryDo areaScheduleEntryDo : areaScheduleEntries) {
                    // The entry's link to the already deleted tour is cleared before the entry
                    // itself is deleted.
                    areaScheduleEntryDo.setAreaSchedule(null);
                    tourDao.delete(areaScheduleEntryDo);
                }
            }
        }
    }

    /**
     * True when the tour has no schedule entries. It is also true when the last entry is a STOP
     * and every entry is transmitted. Example: [START transmitted, STOP not transmitted] gives
     * false, and [START, PAUSE_START] gives false whatever the transmitted flags.
     */
    private boolean canBeDeleted(HistoryAreaTourDo historyAreaTourDo, List<AreaScheduleEntryDo> areaScheduleEntries) {
        if (areaScheduleEntries.isEmpty()) {
            return true;
        }
        AreaScheduleEntryDo lastAreaScheduleEntry = areaScheduleEntries.get(areaScheduleEntries.size() - 1);
        boolean allEntriesScheduled;
        switch (lastAreaScheduleEntry.getType()) {
            case STOP:
                allEntriesScheduled = true;
                break;
            default:
                allEntriesScheduled = false;
        }
        if (allEntriesScheduled) {
            for (AreaScheduleEntryDo areaScheduleEntry : areaScheduleEntries) {
                if (!areaScheduleEntry.getTransmitted()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops are deleted first, then the part that holds them.
     */
    private void deleteHistoryStopPart(HistoryTourDao tourDao, HistoryAreaStopPartDo historyAreaStopPartDo) {
        for (HistoryAreaStopDo historyAreaStopDo : historyAreaStopPartDo.getHistoryAreaStops(tourDao)) {
            deleteHistoryAreaStop(tourDao, historyAreaStopDo);
        }
        tourDao.delete(historyAreaStopPartDo);
    }

    private void deleteHistoryAreaStop(HistoryTourDao tourDao, HistoryAreaStopDo historyAreaStopDo) {
        tourDao.delete(historyAreaStopDo);
    }

}
