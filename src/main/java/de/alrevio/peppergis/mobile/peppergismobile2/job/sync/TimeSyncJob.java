/*
 * Uploads schedule time entries not yet marked as transmitted to the server, and flags them as
 * transmitted once the server answers ok. executeImmediate runs syncUp, which reads three kinds of
 * entries through one TimeDao: default entries, area-schedule entries and tour entries. It groups
 * each kind under its block header: one group for defaults, one per area schedule and one per
 * tour. Only complete START…STOP runs are kept. Each kept run becomes one TimeDataBlock in a
 * single TimeDataBlockList, sent by TimeServerRequestObjectImpl. The anonymous callback marks
 * exactly the sent entries and forwards every outcome to the caller's handler tagged as an UP
 * sync.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.TimeServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DefaultScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ScheduleEntryType;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ralsarix.util.StringUtil;

public class TimeSyncJob
        extends AbstractSyncJob<AbstractTimeSyncJobServerResultHandler> {

    @Override
    public void executeImmediate(Context ctx,
                                 AbstractTimeSyncJobServerResultHandler serverRequestResultHandler,
                                 boolean useHandler) {
        syncUp(ctx, serverRequestResultHandler, useHandler);
    }

    /**
     * Reads everything first and releases the DAO before building the request, so the fetched
     * lists are used after the DAO is gone.
     */
    private void syncUp(final Context ctx,
                        final AbstractTimeSyncJobServerResultHandler serverRequestResultHandler,
                        boolean useHandler) {
        List<DefaultScheduleEntryDo> defaultEntries;
        List<AreaScheduleEntryDo> areaEntries;
        List<TourScheduleEntryDo> tourEntries;
        TimeDao t = null;
        try {
            t = TimeDaoImpl.newInstance(ctx, true);
            defaultEntries = t.fetchAllUntransmittedDefaultScheduleEntries();
            Collection<HistoryAreaTourDo> untransmittedAreaTours = t.fetchAllUntransmittedAreaSchedules();
            // Later steps walk each group in the order these fetches return, so that order decides
            // which runs count as complete.
            areaEntries = t.fetchChildren(AreaScheduleEntryDo.class, "area_schedule", untransmittedAreaTours, new String[]{"time"});
            Collection<TourDo> untransmittedTours = t.fetchAllTimeUntransmittedTours();
            tourEntries = t.fetchChildren(TourScheduleEntryDo.class, "tour", untransmittedTours, new String[]{"time"});
        } finally {
            // Runs even if a fetch throws, so the DAO is always released.
            if (t != null) {
                t.release();
            }
        }

        Mobile.TimeDataBlockList.Builder builder = Mobile.TimeDataBlockList.newBuilder();

        // Only defaults are cut into START…STOP runs first; area and tour groups are passed whole
        // as one run each, and the completeness filter then applies to all three.
        Collection<DefaultScheduleEntryDo> defaultScheduleEntriesToUpdate = prepareScheduleEntries(builder, defaultEntries, new DefaultSpecialPreparer(), true);
        Collection<AreaScheduleEntryDo> areaScheduleEntriesToUpdate = prepareScheduleEntries(builder, areaEntries, new AreaSpecialPreparer(), false);
        Collection<TourScheduleEntryDo> tourScheduleEntriesToUpdate = prepareScheduleEntries(builder, tourEntries, new TourSpecialPreparer(), false);

        // All three empty means no complete run exists and the builder holds no blocks. The method
        // then returns without a request and without calling serverRequestResultHandler.
        if (defaultScheduleEntriesToUpdate.isEmpty() && areaScheduleEntriesToUpdate.isEmpty() && tourScheduleEntriesToUpdate.isEmpty()) {
            return;
        }

        TimeServerRequestObjectImpl timeServer = new TimeServerRequestObjectImpl(ctx, useHandler);
        timeServer.pushTimes(builder.build(), new ServerRequestResultHandler() {

            @Override
            public void handleResult(String result) {
                // A null reply becomes empty, and a reply such as " OK\n" matches after trim and
                // lowercase. Any other reply leaves the entries untransmitted for the next sync
                // but is still forwarded below.
                if ("ok".equals(StringUtil.nullToEmpty(result).trim().toLowerCase())) {
                    List<AbstractScheduleEntryDo> l = new ArrayList<>(
                            defaultScheduleEntriesToUpdate.size()
                                    + areaScheduleEntriesToUpdate.size() + tourScheduleEntriesToUpdate.size());

                    l.addAll(defaultScheduleEntriesToUpdate);
                    l.addAll(areaScheduleEntriesToUpdate);
                    l.addAll(tourScheduleEntriesToUpdate);

                    // Holds only the entries placed into blocks; entries dropped by the filter
                    // stay untransmitted and are fetched again next time.
                    markAsTransmitted(ctx, l);
                }
                // The handler is optional. Its type is set before each forward so it can tell this
                // outcome comes from the upload.
                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.setType(AbstractTimeSyncJobServerResultHandler.SyncType.UP);
                    serverRequestResultHandler.handleResult(result);
                }
            }

            @Override
            public void handleResult(byte[] result) {
                // A byte result never marks entries as transmitted; it is only forwarded.
                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.setType(AbstractTimeSyncJobServerResultHandler.SyncType.UP);
                    serverRequestResultHandler.handleResult(result);
                }
            }

            @Override
            public void handleCommunicationException(CommunicationException ex) {
                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.setType(AbstractTimeSyncJobServerResultHandler.SyncType.UP);
                    serverRequestResultHandler.handleCommunicationException(ex);
                }
            }
        });

    }

    /**
     * Sets the flag on each entry and saves it one by one through a fresh DAO, which is released
     * in finally.
     */
    private void markAsTransmitted(Context ctx,
                                   Collection<? extends AbstractScheduleEntryDo> scheduleEntriesToUpdate) {
        TimeDao t = null;
        try {
            t = TimeDaoImpl.newInstance(ctx, false);
            for (AbstractScheduleEntryDo ased : scheduleEntriesToUpdate) {
                ased.setTransmitted(true);
                t.saveOrUpdate(ased);
            }
        } finally {
            if (t != null) {
                t.release();
            }
        }
    }

    /**
     * setSpecial writes the group-specific header into a block, and split groups a flat entry list
     * by that header's key.
     */
    private interface SpecialPreparer<T extends AbstractScheduleEntryDo, S> {
        void setSpecial(Mobile.TimeDataBlock.Builder builder, S s);

        Map<S, List<T>> split(List<T> list);
    }

    /**
     * All default entries form one group under a fresh Object key, and setSpecial ignores the key.
     * An empty list yields one empty group that later produces no block.
     */
    private static class DefaultSpecialPreparer implements SpecialPreparer<DefaultScheduleEntryDo, Object> {

        @Override
        public void setSpecial(Mobile.TimeDataBlock.Builder builder, Object o) {
            builder.setDefault(Mobile.DefaultTimeDataBlock.newBuilder());
        }

        @Override
        public Map<Object, List<DefaultScheduleEntryDo>> split(List<DefaultScheduleEntryDo> list) {
            return Collections.singletonMap(new Object(), list);
        }
    }

    private static class AreaSpecialPreparer implements SpecialPreparer<AreaScheduleEntryDo, HistoryAreaTourDo> {

        @Override
        public void setSpecial(Mobile.TimeDataBlock.Builder builder, HistoryAreaTourDo historyAreaTourDo) {
            // Null text fields are sent as empty strings; the date is sent as its getTime() value.
            builder.setArea(Mobile.AreaTimeDataBlock.newBuilder()
                    .setArea(StringUtil.nullToEmpty(historyAreaTourDo.getShortcut()))
                    .setDeliveryRound(StringUtil.nullToEmpty(historyAreaTourDo.getDeliveryRound()))
                    .setLayer(StringUtil.nullToEmpty(historyAreaTourDo.getLayerName()))
                    .setDate(historyAreaTourDo.getDate().getTime()));
        }

        @Override
        public Map<HistoryAreaTourDo, List<AreaScheduleEntryDo>> split(List<AreaScheduleEntryDo> list) {
            Map<HistoryAreaTourDo, List<AreaScheduleEntryDo>> map = new HashMap<>();

            // Groups by HashMap equality of the area schedule each entry returns. A LinkedList
            // keeps input order within a group, which the completeness filter depends on.
            list.forEach(s -> {
                HistoryAreaTourDo areas = s.getAreaSchedule(null);
                List<AreaScheduleEntryDo> temp = map.get(areas);
                if (temp == null) {
                    temp = new LinkedList<>();
                    map.put(areas, temp);
                }
                temp.add(s);
            });

            return map;
        }
    }

    private static class TourSpecialPreparer implements SpecialPreparer<TourScheduleEntryDo, TourDo> {

        @Override
        public void setSpecial(Mobile.TimeDataBlock.Builder builder, TourDo tourDo) {
            builder.setTour(Mobile.TourTimeDataBlock.newBuilder()
                    .setTourName(StringUtil.nullToEmpty(tourDo.getName()))
                    .setId(tourDo.getExternalId().longValue()));
        }

        @Override
        public Map<TourDo, List<TourScheduleEntryDo>> split(List<TourScheduleEntryDo> list) {
            Map<TourDo, List<TourScheduleEntryDo>> map = new HashMap<>();

            // Same grouping as for areas, keyed by each entry's tour.
            list.forEach(t -> {
                TourDo tours = t.getTour(null);
                List<TourScheduleEntryDo> temp = map.get(tours);
                if (temp == null) {
                    temp = new LinkedList<>();
                    map.put(tours, temp);
                }
                temp.add(t);
            });

            return map;
        }
    }

    /**
     * Each run becomes one block: the group header plus one entry per schedule entry, carrying the
     * time value and the converted type. The returned collection holds exactly the entries put
     * into blocks.
     */
    private <T extends AbstractScheduleEntryDo, S> Collection<T> prepareScheduleEntries(
            final Mobile.TimeDataBlockList.Builder timeDataBlockListBuilder, final List<T> scheduleEntries,
            final SpecialPreparer<T, S> specialPreparer, final boolean ensureScheduleCompleteness) {
        Map<S, Collection<List<T>>> partMap = filterForCompleteness(getDefaultParts(scheduleEntries, specialPreparer, ensureScheduleCompleteness));
        Collection<T> allElements = new LinkedList<>();
        // HashMap order makes the block order across groups unspecified; within a run, entry order
        // is kept.
        partMap.forEach((s, p) -> {
            for (List<T> parts : p) {
                Mobile.TimeDataBlock.Builder b = Mobile.TimeDataBlock.newBuilder();
                specialPreparer.setSpecial(b, s);
                for (T part : parts) {
                    Mobile.TimeDataBlockEntry.Builder x = Mobile.TimeDataBlockEntry.newBuilder();
                    x.setTime(part.getTime().getTime());
                    x.setType(CommunicationUtil.convertScheduleEntryType(part.getType()));
                    b.addEntries(x);
                }
                timeDataBlockListBuilder.addTimeDataBlocks(b);
                allElements.addAll(parts);
            }
        });
        return allElements;
    }

    private <S, T extends AbstractScheduleEntryDo> Map<S, Collection<List<T>>> filterForCompleteness(
            Map<S, Collection<List<T>>> partMap) {
        // check contents
        // only entries forming a complete START ... STOP run (with matched PAUSE_START/PAUSE_STOP pairs in
        // between) are kept; a trailing incomplete run is dropped

        Map<S, Collection<List<T>>> finalResult = new HashMap<>();

        // All complete runs of one series element are merged into one list. Groups with no
        // complete run are left out, so no empty block is built.
        partMap.forEach((s, series) -> {
            Collection<List<T>> tempResult = new ArrayList<>(series.size());
            series.forEach(parts -> {

                Iterator<T> iterator = parts.iterator();

                // Expected next types form a small state machine: START, then PAUSE_START or STOP,
                // with each PAUSE_START needing a PAUSE_STOP. STOP commits the pending entries and
                // waits for START again.
                Set<ScheduleEntryType> searchForTypes = EnumSet.of(ScheduleEntryType.START);
                List<T> finalEntries = new ArrayList<>(parts.size());
                List<T> tempEntries = new LinkedList<>();
                while (iterator.hasNext()) {
                    // find consumes the shared iterator, so entries of an unexpected type are
                    // skipped and never sent. For example, START, PAUSE_START, START, PAUSE_STOP,
                    // STOP keeps four entries, and the second START is dropped.
                    T part = find(iterator, searchForTypes);

                    if (part != null) {
                        tempEntries.add(part);

                        switch (part.getType()) {
                            case START:
                                searchForTypes = EnumSet.of(ScheduleEntryType.PAUSE_START, ScheduleEntryType.STOP);
                                break;
                            case PAUSE_START:
                                searchForTypes = EnumSet.of(ScheduleEntryType.PAUSE_STOP);
                                break;
                            case PAUSE_STOP:
                                searchForTypes = EnumSet.of(ScheduleEntryType.PAUSE_START, ScheduleEntryType.STOP);
                                break;
                            case STOP:
                                finalEntries.addAll(tempEntries);
                                tempEntries.clear();
                                searchForTypes = EnumSet.of(ScheduleEntryType.START);
                                break;
                        }
                    }
                }

                // Entries still pending after the loop lack a STOP and are discarded here.
                if (!finalEntries.isEmpty()) {
                    tempResult.add(finalEntries);
                }
            });

            if (!tempResult.isEmpty()) {
                finalResult.put(s, tempResult);
            }
        });

        return finalResult;
    }

    /**
     * Returns null once the iterator is exhausted, which also ends the caller's loop.
     */
    private <T extends AbstractScheduleEntryDo> T find(Iterator<T> iter, Set<ScheduleEntryType> types) {
        while (iter.hasNext()) {
            T next = iter.next();
            if (types.contains(next.getType())) {
                return next;
            }
        }
        return null;
    }

    /**
     * With iterateWithSplit, each group is cut into runs; otherwise the whole group becomes a
     * single run.
     */
    private <T extends AbstractScheduleEntryDo, S> Map<S, Collection<List<T>>> getDefaultParts(List<T> scheduleEntries,
                                                                                               SpecialPreparer<T, S> specialPreparer, boolean iterateWithSplit) {
        Map<S, List<T>> splitList = specialPreparer.split(scheduleEntries);

        Map<S, Collection<List<T>>> finalResults = new HashMap<>();
        if (iterateWithSplit) {
            splitList.forEach((special, list) -> finalResults.put(special, getDefaultParts(list)));
        } else {
            splitList.forEach((special, list) -> finalResults.put(special, Collections.singletonList(list)));
        }
        return finalResults;
    }

    /**
     * A START always opens a fresh run and drops any unfinished one. Pause entries and STOP count
     * only inside an open run, and a run without STOP is lost. Example: START a, START b,
     * PAUSE_START, STOP, PAUSE_STOP gives one run [b, PAUSE_START, STOP].
     */
    private <T extends AbstractScheduleEntryDo> Collection<List<T>> getDefaultParts(List<T> ds) {
        Collection<List<T>> list = new LinkedList<>();

        Iterator<T> iter = ds.iterator();
        List<T> current = null;
        while (iter.hasNext()) {
            T next = iter.next();
            switch (next.getType()) {
                case START:
                    current = new LinkedList<>();
                    current.add(next);
                    break;
                case PAUSE_START:
                    if (current != null) {
                        current.add(next);
                    }
                    break;
                case PAUSE_STOP:
                    if (current != null) {
                        current.add(next);
                    }
                    break;
                case STOP:
                    if (current != null) {
                        current.add(next);
                        list.add(current);
                        current = null;
                    }
                    break;
            }
        }

        return list;
    }
}
