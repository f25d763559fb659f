/*
 * Test helper for the tour tests that syncs a logged-in app against the stub server, opens the
 * registration screen, and reads or writes the stops and stop values stored on the device. It also
 * reaches into the server's backend by reflection to read its tours and positions. synced() must
 * run first in a test, because it sets the static server that the server-side readers use. Each
 * database helper opens its own TourDao and releases it in a finally block, so the caller never
 * holds one.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.tour;


import android.content.Context;
import android.content.Intent;

import de.alrevio.peppergis.mobile.peppergismobile2.TestSupport;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.RegistrationActivity;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.FormSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.TourSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.job.sync.UserDataSyncJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.RegistrationType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourObjectStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TourUtil;
import de.alrevio.peppergis.mobile.proto.Mobile.Stop;
import de.alrevio.peppergis.mobile.proto.Mobile.Tour;
import de.alrevio.peppergis.mobile.proto.Mobile.TourPart;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.StubServer;

/** What the tour tests share: the synced app, the way through its screens, what it stored and what the stand-in holds. */
final class TourSupport {

    /**
     * Set by synced() and read only by backendField, so it always refers to the server of the last
     * synced test.
     */
    private static StubServer server;

    private TourSupport() {
    }

    /** Logs in and accepts, then pulls user data, forms and tours from the stand-in with the app's sync jobs. */
    static Context synced() throws IOException {
        server = TestSupport.server();
        Context context = TestSupport.loginAndAccept();
        new UserDataSyncJob().execute(context);
        new FormSyncJob().execute(context);
        new TourSyncJob().execute(context);
        // The jobs may leave work queued on the main looper, and idling runs it so the stored data
        // is complete before tests read it.
        TestSupport.idle();
        return context;
    }

    /** The registration screen of a tour or area, opened as the chooser opens it. */
    static RegistrationActivity registration(Context context, long tourExternalId) {
        TourDao dao = TourDaoImpl.newInstance(context, true);
        Long id;
        try {
            // Maps the server's tour id to the local row id, which is what the registration intent
            // carries.
            id = dao.getTourByExternalId(tourExternalId).getId();
        } finally {
            dao.release();
        }
        return registration(context, RegistrationType.TOUR, id);
    }

    static RegistrationActivity registration(Context context, RegistrationType type, Long id) {
        Intent intent = new Intent(context, RegistrationActivity.class);
        intent.putExtra(RegistrationActivity.REGISTRATION_TYPE_KEY, type);
        intent.putExtra(RegistrationActivity.REGISTRATION_ID_KEY, id);
        // setup() takes the activity through create, start and resume, and the idle call after it
        // runs work those callbacks posted.
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    /** The stored stop with the server's id. */
    static StopDo stop(Context context, long externalId) {
        // Linear search over every stored stop; the first stop with a matching external id wins.
        for (StopDo stop : fetch(context, StopDo.class)) {
            if (stop.getExternalId() == externalId) {
                return stop;
            }
        }
        // Failing with the id makes a missing sync show up as a clear test failure instead of a
        // null later on.
        throw new AssertionError("no stop " + externalId);
    }

    static <T extends AbstractDo> List<T> fetch(Context context, Class<T> type) {
        TourDao dao = TourDaoImpl.newInstance(context, true);
        try {
            // The result is copied into a new list before the dao is released, so callers never
            // iterate the dao's own collection.
            return new ArrayList<>(dao.fetchAll(type));
        } finally {
            dao.release();
        }
    }

    static TourObjectStatus status(Context context, long stopExternalId) {
        StopDo stop = stop(context, stopExternalId);
        TourDao dao = TourDaoImpl.newInstance(context, true);
        try {
            return TourUtil.getStopStatus(stop, dao);
        } finally {
            dao.release();
        }
    }

    /** The stored values of a stop by key. */
    static Map<String, StopServiceValueDo> values(Context context, long stopExternalId) {
        StopDo stop = stop(context, stopExternalId);
        Map<String, StopServiceValueDo> values = new HashMap<>();
        TourDao dao = TourDaoImpl.newInstance(context, true);
        try {
            for (StopServiceValueDo value : stop.getStopServiceValues(dao)) {
                // If two values share a key, the later one in iteration order replaces the earlier
                // one in the map.
                values.put(value.getKey(), value);
            }
        } finally {
            dao.release();
        }
        return values;
    }

    /** Stores a text value of a stop as a sync or a save leaves it (transmitted or not), replacing one with the same key. */
    static void putValue(Context context, long stopExternalId, String key, String value, boolean transmitted) {
        put(context, stopExternalId, key, value, null, transmitted);
    }

    static void putBinary(Context context, long stopExternalId, String key, byte[] value, boolean transmitted) {
        put(context, stopExternalId, key, null, value, transmitted);
    }

    private static void put(Context context, long stopExternalId, String key, String value, byte[] binary, boolean transmitted) {
        // values() and stop() each open and release their own read daos, so no dao is still open
        // when the write dao below is created.
        StopServiceValueDo stored = values(context, stopExternalId).get(key);
        if (stored == null) {
            stored = new StopServiceValueDo(new InternalStorageHandler(context), key, value, binary, binary != null, transmitted,
                    stop(context, stopExternalId), null);
        } else {
            // Both kinds are overwritten together, so storing text over a binary value clears the
            // bytes and sets isBinary to false, and storing bytes clears the text.
            stored.setValue(value);
            stored.setBinaryValue(binary);
            stored.setIsBinary(binary != null);
            stored.setTransmitted(transmitted);
        }
        // Unlike the read helpers, which pass true, this write opens its dao with false.
        TourDao dao = TourDaoImpl.newInstance(context, false);
        try {
            dao.saveOrUpdate(stored);
        } finally {
            dao.release();
        }
    }

    /** The stop as the stand-in holds it now. */
    static Stop serverStop(long tourId, long stopId) throws ReflectiveOperationException {
        Map<Long, Tour> tours = backendField("tours");
        // Walks every part of the tour and every stop in each part, returning the first stop whose
        // id matches.
        for (TourPart part : tours.get(tourId).getTourPartsList()) {
            for (Stop stop : part.getStopsList()) {
                if (stop.getId() == stopId) {
                    return stop;
                }
            }
        }
        throw new AssertionError("no stop " + stopId + " on the server");
    }

    /** The GPS positions the stand-in got for a tour. */
    static Set<?> serverPositions(long tourId) throws ReflectiveOperationException {
        Map<Long, Set<?>> positions = backendField("tourPositions");
        return positions.get(tourId);
    }

    static Set<?> serverAreaPositions(long areaTourId) throws ReflectiveOperationException {
        Map<Long, Set<?>> positions = backendField("areaTourPositions");
        return positions.get(areaTourId);
    }

    @SuppressWarnings("unchecked")
    private static <T> T backendField(String name) throws ReflectiveOperationException {
        Object backend = server.backend();
        // getDeclaredField finds only fields declared on the backend's own class, not on its
        // superclasses, so the name must match a field there.
        Field field = backend.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked, so a wrong type parameter only fails with a ClassCastException
        // where the caller uses the value.
        return (T) field.get(backend);
    }
}
