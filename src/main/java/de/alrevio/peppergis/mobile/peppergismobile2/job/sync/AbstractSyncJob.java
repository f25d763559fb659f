/*
 * Base for sync jobs that send requests to the server. A plain run delegates to the three-argument
 * executeImmediate with no result handler and useHandler false; the final two-argument form does
 * the same but passes the given handler. The class also turns stored geo tracking records into
 * protobuf GeoPosition messages, oldest first and capped at a maximum, and returns the ids of the
 * records it sent alongside them. Runs every 60 seconds.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.GeoTrackingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.job.ServerRequestJob;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;
import de.alrevio.peppergis.mobile.proto.Mobile;
import de.alrevio.peppergis.mobile.proto.Mobile.GeoPosition;
import de.alrevio.peppergis.mobile.proto.Mobile.GeoPosition.GeoPositionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.ralsarix.util.datatypes.Tupel;

public abstract class AbstractSyncJob <T extends ServerRequestResultHandler> implements ServerRequestJob<T>, SyncJob {
	@Override
	public void execute(Context context) {
		executeImmediate(context,  null, false);
	}
	
	@Override
	public final void executeImmediate(Context context, T serverRequestResultHandler) {
		executeImmediate(context,  serverRequestResultHandler, false);
	}
	
	protected Tupel<List<Mobile.GeoPosition>, Collection<Long>> getGeoPositions(Collection<? extends GeoTrackingDo> geoTrackings,int maximum) {
		// Sorting a copy leaves the order of the caller's collection untouched; records are
		// compared by date.
		List<GeoTrackingDo> orderedGeoTrackings = new ArrayList<>(geoTrackings);
		Collections.sort(orderedGeoTrackings, new Comparator<GeoTrackingDo>(){
			@Override
			public int compare(GeoTrackingDo o1, GeoTrackingDo o2) {
				return o1.getDate().compareTo(o2.getDate());
			}
			
		});
		List<Mobile.GeoPosition> gps = new LinkedList<>();
		Collection<Long> ids = new ArrayList<>(orderedGeoTrackings.size());
		
		for (GeoTrackingDo geoTracking:orderedGeoTrackings) {
			// Stops once maximum messages are built, so ids contain only the records that were
			// sent. With a maximum of 0 or less, both lists come back empty.
			if (gps.size() >= maximum) {
				break;
			}
			gps.add(createGeoPosition(geoTracking));
			ids.add(geoTracking.getId());
		}
		
		return new Tupel<>(gps, ids);
	}
	
	private GeoPosition createGeoPosition(GeoTrackingDo geoTracking) {
		GeoPosition.Builder builder = Mobile.GeoPosition.newBuilder();
		builder.setX(geoTracking.getX());
		builder.setY(geoTracking.getY());
		builder.setDate(geoTracking.getDate().getTime());
		builder.setGeoPositionType(convert(geoTracking.getType()));
		return builder.build();
	}

	/**
	 * GPS and NETWORK map to the protobuf types of the same name; any other type returns null.
	 */
	private GeoPositionType convert(GeoTrackingType type) {
		switch (type) {
		case GPS:
			return GeoPositionType.GPS;
		case NETWORK:
			return GeoPositionType.NETWORK;
		}
		return null;
	}
	
	@Override
	public int getExecutionIntervalInSeconds() {
		return 60;
	}
}
