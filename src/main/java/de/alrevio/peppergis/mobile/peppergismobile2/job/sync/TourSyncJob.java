/*
 * Synchronises the device's stored tours with a server in two phases: push local values, then pull
 * the server's tour structure. executeImmediate builds a value-update message from all stored
 * tours and pushes it. On an "ok" reply it clears the changed or transmitted flags of records
 * whose stored values still equal what was sent. It then builds a structural message and pulls
 * tours. The pulled TourList is merged into the database by position, from tours down to tour
 * parts, stops, time windows and service values, against the tour list loaded for that same
 * message. TourMessage carries the built protobuf list together with the database ids collected
 * while building it, so the acknowledgement can reload exactly those records.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.TourServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TimeDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.TourDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDistributionOrderDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopServiceValueDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.StopTimeWindowDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourGeoTrackingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourPartDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourScheduleEntryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GpsStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.proto.Mobile;
import de.alrevio.peppergis.mobile.proto.Mobile.DistributionOrderServiceValue;
import de.alrevio.peppergis.mobile.proto.Mobile.GeoPosition;
import de.alrevio.peppergis.mobile.proto.Mobile.Stop;
import de.alrevio.peppergis.mobile.proto.Mobile.TimeWindow;
import de.alrevio.peppergis.mobile.proto.Mobile.TourList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.datatypes.Tupel;

public class TourSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler> {
	/**
	 * Upper bound on geo positions handed to getGeoPositions per tour in one push. Only the ids of
	 * positions actually included are collected, so positions beyond the cap stay pending for a
	 * later push.
	 */
	private static final int MAX_GEO_POSITIONS_PER_PUSH = 30;

	/**
	 * Runs the push and, only when it succeeds, the pull. String replies from the push reach the
	 * caller's handler after any marking and after the pull request has been issued. The pull's
	 * own reply reaches the caller later through the handler built in handleResultInternal.
	 */
	@Override
	public void executeImmediate(Context context, SyncJobServerRequestResultHandler serverRequestResultHandler,
			boolean useHandler) {
		// Only the message is needed here; the stored tour list is used only by the pull phase.
		TourMessage tourMessage = createTourList(context, true).getElement1();

		TourServerRequestObjectImpl tourServerRequest = new TourServerRequestObjectImpl(context, useHandler);
		tourServerRequest.updateTours(tourMessage.getTourList(), new ServerRequestResultHandler() {

			@Override
			public void handleResult(String result) {
				// The match ignores case and surrounding whitespace, so " OK\n" counts as success.
				// Any other text skips both the marking and the pull but is still forwarded below.
				if ("ok".equals(result.toLowerCase().trim())) {
					// Marking runs before the pull message is built, so the pull reads the
					// database with the cleared flags.
					setToursToTransmitted(context, tourMessage);
					handleResultInternal(context, serverRequestResultHandler, useHandler);
				}
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
				}
			}

			@Override
			public void handleResult(byte[] result) {
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
				}
			}

			@Override
			public void handleCommunicationException(CommunicationException e) {
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleCommunicationException(e);
				}
			}
		});
	}

	/**
	 * Reloads the pushed records by the ids collected in createTourMessage and compares their
	 * current values with the values in the sent message. Flags are cleared only where the two
	 * still match. An edit made while the request was in flight therefore stays pending for the
	 * next push.
	 */
	private void setToursToTransmitted(Context context, TourMessage tourMessage) {
		TourDao tourDao = null;
		try {
			tourDao = TourDaoImpl.newInstance(context, false);
			TourList tourList = tourMessage.getTourList();

			Collection<TourDo> tours = tourDao.get(TourDo.class, tourMessage.getTourIds());

			Collection<StopDo> stops = tourDao.get(StopDo.class, tourMessage.getStopIds());
			Collection<TourGeoTrackingDo> geoTrackings = tourDao.get(TourGeoTrackingDo.class,
					tourMessage.getGeoTrackingIds());
			Collection<StopServiceValueDo> serviceValues = tourDao.get(StopServiceValueDo.class,
					tourMessage.getServiceValueIds());
			setToursToTransmitted(tours, tourList, tourDao);
			setStopsToTransmitted(stops, tourList, tourDao);
			setGeoTracksToTransmitted(geoTrackings, tourList, tourDao);
			setServiceValuesToTransmitted(serviceValues, tourList, tourDao);
		} finally {
			if (tourDao != null) {
				tourDao.release();
			}
		}
	}

	/**
	 * Stored values are keyed by their stop's external id plus their key, because message stops
	 * carry the external id as their id. A value whose stop is not found is keyed with a null stop
	 * id.
	 */
	private void setServiceValuesToTransmitted(Collection<StopServiceValueDo> serviceValues, TourList tourList,
			TourDao tourDao) {
		Map<Tupel<Long, String>, StopServiceValueDo> ssvdByStopAndKey = new HashMap<>();

		serviceValues.forEach(ssvd -> {
			StopDo stop = ssvd.getStop(tourDao);
			ssvdByStopAndKey.put(new Tupel<>(stop == null ? null : stop.getExternalId(), ssvd.getKey()), ssvd);
		});

		tourList.getToursList()
				.forEach(tour -> tour.getTourPartsList().forEach(tourPart -> tourPart.getStopsList().forEach(stop -> {
					stop.getStopServiceValuesList().forEach(serviceValue -> {
						StopServiceValueDo ssvd = ssvdByStopAndKey
								.get(new Tupel<Long, String>(stop.getId(), serviceValue.getKey()));
						if (ssvd != null) {
							boolean binaryValueDo = ssvd.getIsBinary();
							boolean binaryValueMsg = serviceValue.getIsBinary();
							// A value whose binary flag changed since it was sent is left
							// untransmitted.
							if (binaryValueDo == binaryValueMsg) {
								Object valueDo = binaryValueDo ? ssvd.getBinaryValue() : ssvd.getValue();
								if (valueDo == null) {
									// A null stored value is turned into an empty value, the same
									// way createTourMessage encodes null before sending. For
									// example, a stored null text was sent as "", so "" is
									// compared with "" and matches.
									valueDo = binaryValueDo ? new byte[0] : "";
								}
								Object valueMsg = null;
								if (binaryValueMsg) {
									ByteString binaryValue = serviceValue.getBinaryValue();
									valueMsg = binaryValue == null ? null : binaryValue.toByteArray();
								} else {
									valueMsg = serviceValue.getValue();
								}

								// EqualsBuilder compares byte arrays element by element, so two
								// equal binary values held in different arrays still match.
								EqualsBuilder equalsBuilder = new EqualsBuilder();
								equalsBuilder.append(valueDo, valueMsg);
								if (equalsBuilder.isEquals()) {
									ssvd.setTransmitted(true);
									tourDao.saveOrUpdate(ssvd);
								}
							}
						}
					});
				})));
	}

	/**
	 * Every tracking record loaded by id is marked transmitted without comparison. The ids are
	 * only those of the positions that were put into the message.
	 */
	private void setGeoTracksToTransmitted(Collection<TourGeoTrackingDo> geoTrackings, TourList tourList,
			TourDao tourDao) {
		geoTrackings.forEach(tgtd -> {
			tgtd.setTransmitted(true);
			tourDao.saveOrUpdate(tgtd);
		});
	}

	/**
	 * Uses the same compare-then-clear pattern as for tours, applied to the stop's arrival time
	 * and GPS data. Message fields whose has-flag is false are rebuilt as null, mirroring how
	 * createTourMessage encoded null stored values.
	 */
	private void setStopsToTransmitted(Collection<StopDo> stops, TourList tourList, TourDao tourDao) {
		Map<Long, StopDo> stopsByExternalId = new HashMap<>();
		stops.forEach(stopDo -> stopsByExternalId.put(stopDo.getExternalId(), stopDo));
		tourList.getToursList()
				.forEach(tour -> tour.getTourPartsList().forEach(tourPart -> tourPart.getStopsList().forEach(stop -> {
					StopDo stopDo = stopsByExternalId.get(stop.getId());
					if (stopDo != null) {
						Date dboActualTimeOfArrival = stopDo.getActualTimeOfArrival();
						GpsStatus dboGpsStatus = stopDo.getGpsStatus();
						Date dboGpsEngerTime = stopDo.getGpsEnterTime();
						Date dboGpsExitTime = stopDo.getGpsExitTime();

						Date msgActualTimeOfArrival = stop.getHasActualTimeOfArrival()
								? new Date(stop.getActualTimeOfArrival())
								: null;
						// The protobuf enum is mapped to the local enum by constant name.
						GpsStatus msgGpsStatus = stop.getHasGpsStatus() ? GpsStatus.valueOf(stop.getGpsStatus().name())
								: null;
						Date msgGpsEnterTime = stop.getHasGpsEnterTime() ? new Date(stop.getGpsEnterTime()) : null;
						Date msgGpsExitTime = stop.getHasGpsExitTime() ? new Date(stop.getGpsExitTime()) : null;

						EqualsBuilder equalsBuilder = new EqualsBuilder();
						equalsBuilder.append(dboActualTimeOfArrival, msgActualTimeOfArrival);
						equalsBuilder.append(dboGpsStatus, msgGpsStatus);
						equalsBuilder.append(dboGpsEngerTime, msgGpsEnterTime);
						equalsBuilder.append(dboGpsExitTime, msgGpsExitTime);
						// On a match only the changed flag is cleared; values that differ keep the
						// stop pending for the next push.
						if (equalsBuilder.isEquals()) {
							stopDo.setChanged(false);
							tourDao.saveOrUpdate(stopDo);
						}
					}

				})));
	}

	/**
	 * Tours are matched by external id. Start and end times and mileages are compared with the
	 * stored values, and changed is cleared only when all four still agree.
	 */
	private void setToursToTransmitted(Collection<TourDo> tours, TourList tourList, TourDao tourDao) {
		Map<Long, TourDo> toursByExternalId = new HashMap<>();
		tours.forEach(tourDo -> toursByExternalId.put(tourDo.getExternalId(), tourDo));
		tourList.getToursList().forEach(tour -> {
			TourDo tourDo = toursByExternalId.get(tour.getId());
			if (tourDo != null) {
				Integer startTime = tourDo.getStartTime();
				Integer endTime = tourDo.getEndTime();
				Integer startMileage = tourDo.getStartMileage();
				Integer endMileage = tourDo.getEndMileage();
				// Casting back to int makes the boxed value an Integer. Equality between an
				// Integer and a Long is always false, so comparing against a Long would never
				// match the stored Integer.
				Integer msgStartTime = tour.getHasStartTime() ? (int) tour.getStartTime() : null;
				Integer msgEndTime = tour.getHasEndTime() ? (int) tour.getEndTime() : null;
				Integer msgStartMileage = tour.getHasStartMileage() ? tour.getStartMileage() : null;
				Integer msgEndMileage = tour.getHasEndMileage() ? tour.getEndMileage() : null;

				EqualsBuilder equalsBuilder = new EqualsBuilder();
				equalsBuilder.append(startTime, msgStartTime);
				equalsBuilder.append(endTime, msgEndTime);
				equalsBuilder.append(startMileage, msgStartMileage);
				equalsBuilder.append(endMileage, msgEndMileage);
				if (equalsBuilder.isEquals()) {
					tourDo.setChanged(false);
					tourDao.saveOrUpdate(tourDo);
				}
			}

		});
	}

	/**
	 * Returns the tour id of the latest schedule entry when that entry is START, PAUSE_START or
	 * PAUSE_STOP. It returns null for any other type or when there is no entry. setTours uses the
	 * id to keep that tour from being deleted.
	 */
	private Long getUnsyncedTourId(Context context) {
		Long tourId = null;
		TimeDao timeDao = null;
		try {
			timeDao = TimeDaoImpl.newInstance(context, true);
			TourScheduleEntryDo lastTourScheduleEntry = timeDao.getLastTourScheduleEntry();
			if (lastTourScheduleEntry != null) {
				switch (lastTourScheduleEntry.getType()) {
				case START:
				case PAUSE_START:
				case PAUSE_STOP:
					tourId = lastTourScheduleEntry.getTourId();
					break;
				default:
					break;
				}
			}
		} finally {
			if (timeDao != null) {
				timeDao.release();
			}
		}
		return tourId;
	}

	/**
	 * Builds the structural message (forValueUpdate false) and keeps the stored tour list from the
	 * same load. The reply is then paired against exactly the tours that were sent.
	 */
	private void handleResultInternal(Context context, SyncJobServerRequestResultHandler serverRequestResultHandler,
			boolean useHandler) {
		Tupel<TourMessage, List<TourDo>> tupel = createTourList(context, false);
		TourMessage tourMessage = tupel.getElement1();
		TourServerRequestObjectImpl tourServerRequest = new TourServerRequestObjectImpl(context, useHandler);
		tourServerRequest.pullTours(tourMessage.getTourList(), new ServerRequestResultHandler() {

			@Override
			public void handleResult(String result) {
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
				}
			}

			@Override
			public void handleResult(byte[] result) {
				Mobile.TourList tourList;
				try {
					// A reply that is not a valid TourList escapes as an unchecked exception, and
					// the caller's handler is not told.
					tourList = Mobile.TourList.parseFrom(result);
				} catch (InvalidProtocolBufferException e) {
					throw new RuntimeException(e);
				}
				// The protected tour is determined when the reply arrives, not when the request
				// was sent.
				Long unsyncedTourId = getUnsyncedTourId(context);
				// The merge completes before the raw reply is forwarded to the caller.
				setTours(context, tupel.getElement2(), tourList, unsyncedTourId);
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
				}
			}

			@Override
			public void handleCommunicationException(CommunicationException e) {
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleCommunicationException(e);
				}
			}

		});
	}

	/**
	 * Walks stored and received tours in lockstep, pairing them by position. When the external ids
	 * at a position agree, the stored tour is updated from the received one. When they differ, the
	 * stored tour is deleted, unless it is the protected tour or deleteTour refuses. Received
	 * tours left over after the stored list ends are created as new.
	 */
	private void setTours(Context context, List<TourDo> tours, Mobile.TourList tourList, Long tourIdNotToDelete) {
		InternalStorageHandler internalStorageHandler = new InternalStorageHandler(context);
		TourDao tourDao = null;
		try {
			tourDao = TourDaoImpl.newInstance(context, true);
			Iterator<TourDo> storedTourIterator = tours.iterator();
			Iterator<Mobile.Tour> receivedTourIterator = tourList.getToursList().iterator();
			while (storedTourIterator.hasNext()) {
				TourDo storedTour = storedTourIterator.next();
				Mobile.Tour receivedTour = receivedTourIterator.next();
				if (receivedTour.getId() != storedTour.getExternalId()) {
					// tourIdNotToDelete is a local id, so it is compared with getId() and not with
					// the external id. EqualsBuilder compares the boxed Longs by value.
					if (tourIdNotToDelete == null
							|| !(new EqualsBuilder().append(tourIdNotToDelete, storedTour.getId()).isEquals())) {
						deleteTour(storedTour, tourDao);
					}
				} else {
					setTour(storedTour, receivedTour, tourDao, internalStorageHandler);
				}
			}
			// Example: with two stored tours and three received, the third received tour is
			// created here with a null TourDo.
			while (receivedTourIterator.hasNext()) {
				Mobile.Tour receivedTour = receivedTourIterator.next();
				setTour(null, receivedTour, tourDao, internalStorageHandler);
			}
		} finally {
			if (tourDao != null) {
				tourDao.release();
			}
		}
	}

	/**
	 * Creates the tour when tourDo is null, otherwise updates it. Start and end times are taken
	 * from the message only on creation; updates compare and overwrite date, mileages,
	 * information, external id and version but leave the stored times alone. Tour parts are
	 * reconciled in both cases, even when the tour itself was unchanged.
	 */
	private void setTour(TourDo tourDo, Mobile.Tour tour, TourDao tourDao,
			InternalStorageHandler internalStorageHandler) {
		String name = tour.getName();
		Date date = new Date(tour.getDate());
		Integer startMileage = tour.getHasStartMileage() ? tour.getStartMileage() : null;
		Integer endMileage = tour.getHasEndMileage() ? tour.getEndMileage() : null;

		if (tourDo == null) {
			// Message times in milliseconds are stored as minutes of the day.
			tourDo = new TourDo(name, date, tour.getHasStartTime() ? getMinutes(tour.getStartTime()) : null,
					startMileage, tour.getHasEndTime() ? getMinutes(tour.getEndTime()) : null,
					endMileage, tour.getInformation(), false, tour.getId(),
					tour.getVersion());

			tourDao.saveOrUpdate(tourDo);
		} else {
			EqualsBuilder equalsBuilder = new EqualsBuilder();
			equalsBuilder.append(tourDo.getDate(), date);
			equalsBuilder.append(tourDo.getStartMileage(), startMileage);
			equalsBuilder.append(tourDo.getEndMileage(), endMileage);
			equalsBuilder.append(tourDo.getInformation(), tour.getInformation());
			equalsBuilder.append(tourDo.getExternalId(), Long.valueOf(tour.getId()));
			equalsBuilder.append(tourDo.getVersion(), Integer.valueOf(tour.getVersion()));
			if (!equalsBuilder.isEquals()) {
				tourDo.setDate(date);
				tourDo.setStartMileage(startMileage);
				tourDo.setEndMileage(endMileage);
				tourDo.setInformation(tour.getInformation());
				tourDo.setExternalId(tour.getId());
				tourDo.setVersion(tour.getVersion());
				tourDao.saveOrUpdate(tourDo);
			}
		}

		setTourParts(tourDo, tour.getTourPartsList(), tourDao, internalStorageHandler);
	}

	/**
	 * Converts epoch milliseconds to minutes since midnight in the device's default time zone. For
	 * example, 09:30 local time gives 9 * 60 + 30 = 570. The date part is discarded.
	 */
	private Integer getMinutes(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}

	/**
	 * Pairs stored and received parts by position and makes each part's sortOrder equal to its
	 * index in the message. Missing parts are created. Stored parts beyond the message's count are
	 * deleted after the loop along with their stops. Example: three stored and two received means
	 * the third stored part is deleted.
	 */
	private void setTourParts(TourDo tourDo, List<Mobile.TourPart> tourPartList, TourDao tourDao,
			InternalStorageHandler internalStorageHandler) {

		Collection<TourPartDo> storedTourParts = tourDo.getTourParts(tourDao);
		Iterator<TourPartDo> tourPartDoIterator = storedTourParts.iterator();
		int sortOrder = 0;
		for (Mobile.TourPart tourPart : tourPartList) {
			TourPartDo tourPartDo;
			if (tourPartDoIterator.hasNext()) {
				tourPartDo = tourPartDoIterator.next();
				EqualsBuilder equalsBuilder = new EqualsBuilder();
				equalsBuilder.append(tourPartDo.getName(), tourPart.getName());
				// The stored sort order is compared with the position, so parts that moved are
				// rewritten even when name, id and version are unchanged.
				equalsBuilder.append(Integer.valueOf(sortOrder), tourPartDo.getSortOrder());
				equalsBuilder.append(Long.valueOf(tourPart.getId()), tourPartDo.getExternalId());
				equalsBuilder.append(Integer.valueOf(tourPart.getVersion()), tourPartDo.getVersion());
				if (!equalsBuilder.isEquals()) {
					tourPartDo.setName(tourPart.getName());
					tourPartDo.setSortOrder(sortOrder);
					tourPartDo.setExternalId(tourPart.getId());
					tourPartDo.setVersion(tourPart.getVersion());
					tourDao.saveOrUpdate(tourPartDo);
				}
			} else {
				tourPartDo = new TourPartDo(tourPart.getName(), tourDo, sortOrder, tourPart.getId(),
						tourPart.getVersion());
				tourDao.saveOrUpdate(tourPartDo);
			}

			// Stops are reconciled for every part, changed or not.
			setStops(tourPartDo, tourPart.getStopsList(), tourDao, internalStorageHandler);
			sortOrder++;
		}

		while (tourPartDoIterator.hasNext()) {
			TourPartDo storedTourPart = tourPartDoIterator.next();
			deleteTourPart(storedTourPart, tourDao);
		}
	}

	/**
	 * Uses the same positional pairing for stops, with sortOrder set to the index only for newly
	 * created stops. Extra stored stops are deleted together with their time windows and service
	 * values.
	 */
	private void setStops(TourPartDo tourPartDo, List<Stop> stopList, TourDao tourDao,
			InternalStorageHandler internalStorageHandler) {
		Iterator<StopDo> storedStopIterator = tourPartDo.getStops(tourDao).iterator();
		Iterator<Stop> receivedStopIterator = stopList.iterator();
		int sortOrder = 0;

		while (receivedStopIterator.hasNext()) {
			Stop stop = receivedStopIterator.next();

			// A missing optional message field becomes null so it compares equal to an unset
			// stored value.
			Date eta;
			if (stop.getHasEta()) {
				eta = new Date(stop.getEta());
			} else {
				eta = null;
			}

			Integer autoGpsPerimeter;
			if (stop.getHasAutoGpsPerimeter()) {
				autoGpsPerimeter = stop.getAutoGpsPerimeter();
			} else {
				autoGpsPerimeter = null;
			}

			Integer minAutoGpsDuration;
			if (stop.getHasMinAutoGpsDuration()) {
				minAutoGpsDuration = stop.getMinAutoGpsDuration();
			} else {
				minAutoGpsDuration = null;
			}

			StopDo stopDo;
			if (storedStopIterator.hasNext()) {
				stopDo = storedStopIterator.next();

				// Any difference in the compared fields overwrites all of them. Fields not
				// compared here keep their stored values, such as GPS status, arrival time and
				// form id.
				EqualsBuilder equalsBuilder = new EqualsBuilder();
				equalsBuilder.append(stopDo.getName(), stop.getName());
				equalsBuilder.append(stopDo.getEta(), eta);
				equalsBuilder.append(stopDo.getDuration(), Integer.valueOf(stop.getDuration()));
				equalsBuilder.append(stopDo.getParkingInformation(), stop.getParkingInformation());
				equalsBuilder.append(stopDo.getDelivererInformation(), stop.getDelivererInformation());
				equalsBuilder.append(stopDo.getInformation(), stop.getInformation());
				// coordinates are compared with a precision of six decimal places
				equalsBuilder.append(Math.round(stopDo.getX() * 1000000d),
						Math.round(Double.valueOf(stop.getX()).doubleValue() * 1000000d));
				// Example: 8.1234564 and 8.1234561 both round to 8123456, so they count as equal.
				equalsBuilder.append(Math.round(stopDo.getY() * 1000000d),
						Math.round(Double.valueOf(stop.getY()).doubleValue() * 1000000d));
				equalsBuilder.append(stopDo.getAutoGpsPerimeter(), autoGpsPerimeter);
				equalsBuilder.append(stopDo.getMinAutoGpsDuration(), minAutoGpsDuration);
				equalsBuilder.append(stopDo.getExternalId(), Long.valueOf(stop.getId()));
				equalsBuilder.append(stopDo.getVersion(), Integer.valueOf(stop.getVersion()));
				equalsBuilder.append(stopDo.getCountry(), stop.getCountry());
				equalsBuilder.append(stopDo.getPostcode(), stop.getPostcode());
				equalsBuilder.append(stopDo.getCity(), stop.getCity());
				equalsBuilder.append(stopDo.getDistrict(), stop.getDistrict());
				equalsBuilder.append(stopDo.getStreet(), stop.getStreet());
				equalsBuilder.append(stopDo.getHouseNumber(), stop.getHouseNumber());
				equalsBuilder.append(stopDo.getHouseNumberExtension(), stop.getHouseNumberExtension());
				equalsBuilder.append(stopDo.getCustomerName(), stop.getCustomerName());
				equalsBuilder.append(stopDo.getCustomerContactName(), stop.getCustomerContactName());
				equalsBuilder.append(stopDo.getCustomerContactPhoneNumber(), stop.getCustomerPhoneNumber());

				if (!equalsBuilder.isEquals()) {
					stopDo.setName(stop.getName());
					stopDo.setEta(eta);
					stopDo.setDuration(stop.getDuration());
					stopDo.setParkingInformation(stop.getParkingInformation());
					stopDo.setDelivererInformation(stop.getDelivererInformation());
					stopDo.setInformation(stop.getInformation());
					stopDo.setX(stop.getX());
					stopDo.setY(stop.getY());
					stopDo.setAutoGpsPerimeter(autoGpsPerimeter);
					stopDo.setMinAutoGpsDuration(minAutoGpsDuration);
					stopDo.setExternalId(stop.getId());
					stopDo.setVersion(stop.getVersion());
					stopDo.setCountry(stop.getCountry());
					stopDo.setPostcode(stop.getPostcode());
					stopDo.setCity(stop.getCity());
					stopDo.setDistrict(stop.getDistrict());
					stopDo.setStreet(stop.getStreet());
					stopDo.setHouseNumber(stop.getHouseNumber());
					stopDo.setHouseNumberExtension(stop.getHouseNumberExtension());
					stopDo.setCustomerName(stop.getCustomerName());
					stopDo.setCustomerContactName(stop.getCustomerContactName());
					stopDo.setCustomerContactPhoneNumber(stop.getCustomerPhoneNumber());
					tourDao.saveOrUpdate(stopDo);
				}
			} else {
				// Only a newly created stop takes the GPS status and form id from the message; its
				// sort order is its index in the message.
				stopDo = new StopDo(stop.getName(), eta, tourPartDo, false, null, null, stop.getDuration(),
						stop.getParkingInformation(), stop.getDelivererInformation(), stop.getInformation(), false, null,
						null, null, stop.getX(), stop.getY(), convert(stop.getGpsStatus()), autoGpsPerimeter, null, null,
						minAutoGpsDuration, stop.getId(), stop.getFormId(), sortOrder, stop.getVersion(),
						stop.getCountry(), stop.getPostcode(), stop.getCity(), stop.getDistrict(), stop.getStreet(),
						stop.getHouseNumber(), stop.getHouseNumberExtension(), stop.getCustomerName(),
						stop.getCustomerContactName(), stop.getCustomerPhoneNumber());
				tourDao.saveOrUpdate(stopDo);
			}

			// Time windows and service values are reconciled for every stop, changed or not.
			setTimeWindows(stopDo, stop, tourDao);
			setServiceValues(stopDo, stop, tourDao, internalStorageHandler);
			sortOrder++;
		}

		while (storedStopIterator.hasNext()) {
			StopDo storedStop = storedStopIterator.next();
			deleteStop(storedStop, tourDao);
		}
	}

	/**
	 * Matches stored service values to received ones by key. Each matched entry is removed from
	 * the map, so the entries still in the map at the end are the stored keys the message no
	 * longer has, and those are deleted.
	 */
	private void setServiceValues(StopDo stopDo, Stop stop, TourDao tourDao,
			InternalStorageHandler internalStorageHandler) {
		Collection<StopServiceValueDo> stopServiceValues = stopDo.getStopServiceValues(tourDao);
		Map<String, StopServiceValueDo> stopServiceValuesMap = new HashMap<>();
		stopServiceValues
				.forEach(ssvd -> stopServiceValuesMap.put(ssvd.getKey(), ssvd));
		for (Mobile.StopServiceValue stopServiceValue : stop.getStopServiceValuesList()) {
			String key = stopServiceValue.getKey();
			// Protobuf returns an empty ByteString for an unset bytes field. Empty arrays are
			// therefore turned into null, so an unset and an empty binary value are both stored as
			// null.
			ByteString binaryValueByteString = stopServiceValue.getBinaryValue();
			byte[] binaryValue = binaryValueByteString == null ? null : binaryValueByteString.toByteArray();
			if (binaryValue != null && binaryValue.length == 0) {
				binaryValue = null;
			}
			StopServiceValueDo stopServiceValueDo = stopServiceValuesMap.remove(key);
			boolean isBinary = stopServiceValue.getIsBinary();
			String value = stopServiceValue.getValue();
			int version = stopServiceValue.getVersion();
			List<DistributionOrderServiceValue> distributionOrderServiceValues = stopServiceValue
					.getDistributionOrderServiceValueList();
			if (stopServiceValueDo == null) {
				stopServiceValueDo = new StopServiceValueDo(internalStorageHandler, key, value, binaryValue, isBinary,
						true, stopDo, version);
				tourDao.saveOrUpdate(stopServiceValueDo);
				int sortOrder = 0;
				for (DistributionOrderServiceValue distributionOrderServiceValue : distributionOrderServiceValues) {
					// New distribution orders get sortOrder 0, 1, 2, … in message order, which the
					// comparison below relies on.
					tourDao.saveOrUpdate(new StopServiceValueDistributionOrderDo(distributionOrderServiceValue.getId(),
							distributionOrderServiceValue.getOrderNumber(), distributionOrderServiceValue.getName(),
							stopServiceValueDo, sortOrder));
					sortOrder++;
				}
			} else {
				// Content is compared only when version and binary flag already match; otherwise
				// the value is treated as changed.
				EqualsBuilder equalsBuilder = new EqualsBuilder();
				equalsBuilder.append(stopServiceValueDo.getVersion(), Integer.valueOf(version));
				equalsBuilder.append(stopServiceValueDo.getIsBinary(), Boolean.valueOf(isBinary));
				boolean equals;
				if (equalsBuilder.isEquals()) {
					if (isBinary) {
						// ArrayUtils.isEquals compares array contents, and two nulls are equal.
						equals = ArrayUtils.isEquals(binaryValue, stopServiceValueDo.getBinaryValue());
					} else {
						equals = new EqualsBuilder().append(value, stopServiceValueDo.getValue()).isEquals();
						if (equals) {
							List<StopServiceValueDistributionOrderDo> storedDistributionOrders = stopServiceValueDo
									.getDistributionOrders(tourDao);
							// Distribution orders take part in the comparison only for text
							// values. Counts must match, then each stored order must equal the
							// received one at the same position by id, order number, name and
							// sortOrder equal to that position. Example: stored sort orders 0 and
							// 2 fail on the second entry.
							if (distributionOrderServiceValues.size() != storedDistributionOrders.size()) {
								equals = false;
							} else {
								int index = 0;
								Iterator<StopServiceValueDistributionOrderDo> storedDistributionOrderIterator = storedDistributionOrders
										.iterator();
								Iterator<DistributionOrderServiceValue> distributionOrderServiceValueIterator = distributionOrderServiceValues
										.iterator();
								while (distributionOrderServiceValueIterator.hasNext()) {
									DistributionOrderServiceValue distributionOrderServiceValue = distributionOrderServiceValueIterator
											.next();
									StopServiceValueDistributionOrderDo storedDistributionOrder = storedDistributionOrderIterator
											.next();
									EqualsBuilder equalsBuilder2 = new EqualsBuilder();
									equalsBuilder2.append(storedDistributionOrder.getDistributionOrderId().longValue(),
											distributionOrderServiceValue.getId());
									equalsBuilder2.append(storedDistributionOrder.getOrderNumber(),
											distributionOrderServiceValue.getOrderNumber());
									equalsBuilder2.append(storedDistributionOrder.getName(),
											distributionOrderServiceValue.getName());
									equalsBuilder2.append(storedDistributionOrder.getSortOrder().intValue(), index);
									if (!equalsBuilder2.isEquals()) {
										equals = false;
										break;
									}
									index++;
								}
							}
						}
					}
				} else {
					equals = false;
				}
				// A changed value is overwritten and marked transmitted, so the next value-update
				// push does not send the server's own value back. Its distribution orders are
				// replaced as a whole: all stored ones are deleted, then the received ones are
				// recreated in order.
				if (!equals) {
					stopServiceValueDo.setValue(value);
					stopServiceValueDo.setIsBinary(isBinary);
					stopServiceValueDo.setBinaryValue(binaryValue);
					stopServiceValueDo.setVersion(version);
					stopServiceValueDo.setTransmitted(true);
					tourDao.saveOrUpdate(stopServiceValueDo);
					for (StopServiceValueDistributionOrderDo storedDistributionOrder : stopServiceValueDo
							.getDistributionOrders(tourDao)) {
						tourDao.delete(storedDistributionOrder);
					}
					int sortOrder = 0;
					for (DistributionOrderServiceValue distributionOrderServiceValue : distributionOrderServiceValues) {
						tourDao.saveOrUpdate(new StopServiceValueDistributionOrderDo(distributionOrderServiceValue.getId(),
								distributionOrderServiceValue.getOrderNumber(), distributionOrderServiceValue.getName(),
								stopServiceValueDo, sortOrder));
						sortOrder++;
					}
				}
			}
		}

		// This deletes every stored key the message did not contain, whether or not it was
		// transmitted.
		tourDao.delete(stopServiceValuesMap.values());
	}

	/**
	 * Time windows are matched by their (start, end) pair. A stored pair that is received again is
	 * kept untouched, an unknown pair is created, and stored pairs not received are deleted.
	 * Example: stored {(480,600)} and received {(480,600),(720,780)} keeps the first and creates
	 * the second.
	 */
	private void setTimeWindows(StopDo stopDo, Stop stop, TourDao tourDao) {
		Collection<StopTimeWindowDo> storedTimeWindows = stopDo.getStopTimeWindows(tourDao);
		Map<Tupel<Integer, Integer>, StopTimeWindowDo> storedTimeWindowMap = new HashMap<>();
		storedTimeWindows.forEach(stwd -> {
			storedTimeWindowMap.put(new Tupel<Integer, Integer>(stwd.getStart(), stwd.getEnd()), stwd);
		});
		for (TimeWindow timeWindow : stop.getTimeWindowsList()) {
			Integer start = timeWindow.getStart();
			Integer end = timeWindow.getEnd();
			// Removing the matched entry means a pair listed twice in the message creates a second
			// stored window on its second occurrence.
			StopTimeWindowDo existingStopTimeWindowDo = storedTimeWindowMap.remove(new Tupel<>(start, end));
			if (existingStopTimeWindowDo == null) {
				tourDao.saveOrUpdate(new StopTimeWindowDo(start, end, stopDo));
			}
		}

		for (StopTimeWindowDo stopTimeWindowDo : storedTimeWindowMap.values()) {
			tourDao.delete(stopTimeWindowDo);
		}
	}

	/**
	 * Loads the tour's schedule entries together with their "time" child, then deletes only when
	 * canTourBeDeleted allows it. The order is parts (with their stops, windows and values), then
	 * geo trackings, then the tour, then the schedule entries.
	 */
	private void deleteTour(TourDo tourDo, TourDao tourDao) {

		String[] fetchChildren = { "time" };
		List<TourScheduleEntryDo> tses = tourDao.fetchChildren(TourScheduleEntryDo.class, "tour",
				Collections.singletonList(tourDo), fetchChildren);

		if (canTourBeDeleted(tourDo, tses)) {
			tourDo.getTourParts(tourDao).forEach(tpd -> deleteTourPart(tpd, tourDao));
			tourDao.delete(tourDo.getTourGeoTrackings(tourDao));
			tourDao.delete(tourDo);
			for (TourScheduleEntryDo tse : tses) {
				// Each entry's tour reference is cleared before the entry is deleted.
				tse.setTour(null);
				tourDao.delete(tse);
			}
		}
	}

	/**
	 * A tour without schedule entries may be deleted. Otherwise the last entry in the list must be
	 * STOP and every entry must be transmitted. Example: [START sent, STOP sent] gives true,
	 * [START sent, STOP unsent] gives false, and [START] gives false.
	 */
	private boolean canTourBeDeleted(TourDo tourDo, List<TourScheduleEntryDo> tses) {
		if (tses.isEmpty()) {
			return true;
		}
		int size = tses.size();
		TourScheduleEntryDo lastEntry = tses.get(size - 1);
		boolean canBeRemoved;
		switch (lastEntry.getType()) {
		case STOP:
			canBeRemoved = true;
			break;
		default:
			canBeRemoved = false;
		}
		if (canBeRemoved) {
			for (TourScheduleEntryDo tse : tses) {
				if (!tse.getTransmitted()) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Stops and their children are deleted before the part that holds them.
	 */
	private void deleteTourPart(TourPartDo tourPartDo, TourDao tourDao) {
		tourPartDo.getStops(tourDao).forEach(sd -> deleteStop(sd, tourDao));
		tourDao.delete(tourPartDo);
	}

	private void deleteStop(StopDo stopDo, TourDao tourDao) {
		stopDo.getStopTimeWindows(tourDao).forEach(stwd -> {
			tourDao.delete(stwd);
		});
		stopDo.getStopServiceValues(tourDao).forEach(ssvd -> tourDao.delete(ssvd));
		tourDao.delete(stopDo);
	}

	/**
	 * Loads all tours and calls each relation getter with the open DAO, discarding the result.
	 * This loads the relations before the DAO is released, because createTourMessage reads the
	 * same relations afterwards with a null DAO. The list is copied so setTours can later walk it
	 * by position.
	 */
	private Tupel<TourMessage, List<TourDo>> createTourList(Context context, boolean forValueUpdate) {
		List<TourDo> tours;
		TourDao tourDao = null;
		try {
			tourDao = TourDaoImpl.newInstance(context, true);
			tours = new ArrayList<>(tourDao.fetchAllTours());
			for (TourDo tourDo : tours) {
				tourDo.getTourGeoTrackings(tourDao);
				for (TourPartDo tourPartDo : tourDo.getTourParts(tourDao)) {
					for (StopDo stopDo : tourPartDo.getStops(tourDao)) {
						stopDo.getStopServiceValues(tourDao);
						// Time windows are loaded only for the structural message, the only one
						// that sends them.
						if (!forValueUpdate) {
							stopDo.getStopTimeWindows(tourDao);
						}
					}
				}
			}
		} finally {
			if (tourDao != null) {
				tourDao.release();
			}
		}

		TourMessage tourMessage = createTourMessage(tours, forValueUpdate);
		return new Tupel<>(tourMessage, tours);
	}

	/**
	 * In value-update mode every tour gets its times, mileages and capped geo positions, its stops
	 * get arrival and GPS data, and untransmitted service values are added. Such a tour is added
	 * only when something in it needs sending. In structural mode every tour is added with ids,
	 * versions, parts, stops, form ids and time windows, but no service values. The id collections
	 * let setToursToTransmitted reload exactly the records that were sent.
	 */
	private TourMessage createTourMessage(List<TourDo> tours, boolean forValueUpdate) {
		Mobile.TourList.Builder tourListBuilder = Mobile.TourList.newBuilder();
		Collection<Long> stopIds = new LinkedList<>();
		Collection<Long> geoTrackingIds = new LinkedList<>();
		Collection<Long> tourIds = new LinkedList<>();
		Collection<Long> stopServiceValueIds = new LinkedList<>();

		for (TourDo tourDo : tours) {
			// Changed tour ids are collected in both modes, but only the value-update
			// acknowledgement uses them.
			Boolean changed = tourDo.getChanged();
			if (changed) {
				tourIds.add(tourDo.getId());
			}
			// In structural mode every tour is sent. In value-update mode a tour starts included
			// only if changed, and later steps can switch it on.
			boolean add = !forValueUpdate || changed;
			Mobile.Tour.Builder tourBuilder = Mobile.Tour.newBuilder();
			tourBuilder.setId(tourDo.getExternalId()).setVersion(tourDo.getVersion());
			if (forValueUpdate) {
				Integer startTime = tourDo.getStartTime();
				if (startTime != null) {
					tourBuilder.setHasStartTime(true).setStartTime(startTime);
				}
				Integer endTime = tourDo.getEndTime();
				if (endTime != null) {
					tourBuilder.setHasEndTime(true).setEndTime(endTime);
				}
				Integer startMileage = tourDo.getStartMileage();
				if (startMileage != null) {
					tourBuilder.setHasStartMileage(true).setStartMileage(startMileage);
				}
				Integer endMileage = tourDo.getEndMileage();
				if (endMileage != null) {
					tourBuilder.setHasEndMileage(true).setEndMileage(endMileage);
				}
				// getGeoPositions returns the positions to send together with the ids of their
				// tracking records.
				Tupel<List<GeoPosition>, Collection<Long>> geoPositionsTupel = getGeoPositions(
						tourDo.getTourGeoTrackings(null), MAX_GEO_POSITIONS_PER_PUSH);
				List<GeoPosition> geoPositions = geoPositionsTupel.getElement1();
				tourBuilder.addAllGeoPositions(geoPositions);
				geoTrackingIds.addAll(geoPositionsTupel.getElement2());
				add |= !geoPositions.isEmpty();
			}
			Collection<TourPartDo> tourPartDos = tourDo.getTourParts(null);
			for (TourPartDo tourPartDo : tourPartDos) {
				Mobile.TourPart.Builder tourPartBuilder = Mobile.TourPart.newBuilder();
				tourPartBuilder.setId(tourPartDo.getExternalId()).setVersion(tourPartDo.getVersion());

				Collection<StopDo> stopDos = tourPartDo.getStops(null);
				for (StopDo stopDo : stopDos) {
					Mobile.Stop.Builder stopBuilder = Mobile.Stop.newBuilder();
					stopBuilder.setId(stopDo.getExternalId()).setVersion(stopDo.getVersion());
					Long formId = stopDo.getFormExternalId();
					if (formId == null) {
						stopBuilder.setHasFormId(false);
					} else {
						stopBuilder.setHasFormId(true).setFormId(formId);
					}
					if (forValueUpdate) {
						Date actualTimeOfArrival = stopDo.getActualTimeOfArrival();
						if (actualTimeOfArrival == null) {
							stopBuilder.setHasActualTimeOfArrival(false);
						} else {
							stopBuilder.setHasActualTimeOfArrival(true)
									.setActualTimeOfArrival(actualTimeOfArrival.getTime());
						}

						GpsStatus gpsStatus = stopDo.getGpsStatus();
						if (gpsStatus == null) {
							stopBuilder.setHasGpsStatus(false);
						} else {
							stopBuilder.setHasGpsStatus(true).setGpsStatus(convert(gpsStatus));
						}

						Date gpsEnterTime = stopDo.getGpsEnterTime();
						if (gpsEnterTime == null) {
							stopBuilder.setHasGpsEnterTime(false);
						} else {
							stopBuilder.setHasGpsEnterTime(true).setGpsEnterTime(gpsEnterTime.getTime());
						}

						Date gpsExitTime = stopDo.getGpsExitTime();
						if (gpsExitTime == null) {
							stopBuilder.setHasGpsExitTime(false);
						} else {
							stopBuilder.setHasGpsExitTime(true).setGpsExitTime(gpsExitTime.getTime());
						}
						// A changed stop is recorded for acknowledgement and forces its tour into
						// the message.
						if (stopDo.getChanged()) {
							stopIds.add(stopDo.getId());
							add = true;
						}
					} else {
						Collection<StopTimeWindowDo> timeWindows = stopDo.getStopTimeWindows(null);
						for (StopTimeWindowDo timeWindow : timeWindows) {
							stopBuilder.addTimeWindows(Mobile.TimeWindow.newBuilder()
									.setStart(timeWindow.getStart()).setEnd(timeWindow.getEnd()));
						}
					}

					for (StopServiceValueDo stopServiceValue : stopDo.getStopServiceValues(null)) {
						Mobile.StopServiceValue.Builder stopServiceValueBuilder = Mobile.StopServiceValue
								.newBuilder();
						Integer version = stopServiceValue.getVersion();
						stopServiceValueBuilder.setKey(stopServiceValue.getKey())
								.setVersion(version == null ? 0 : version);
						// The builder is discarded here, so the structural message carries no
						// service values and the value-update message carries only untransmitted
						// ones.
						if (!forValueUpdate || stopServiceValue.getTransmitted()) {
							continue;
						}
						boolean binaryValue = stopServiceValue.getIsBinary();
						stopServiceValueBuilder.setIsBinary(binaryValue);
						if (binaryValue) {
							byte[] value = stopServiceValue.getBinaryValue();
							// Null values are sent as empty; setServiceValuesToTransmitted applies
							// the same mapping before comparing.
							if (value == null) {
								value = new byte[0];
							}
							stopServiceValueBuilder.setBinaryValue(ByteString.copyFrom(value));
						} else {
							String value = stopServiceValue.getValue();
							if (value == null) {
								value = "";
							}
							stopServiceValueBuilder.setValue(value);
						}
						// Each sent value's id is collected so only sent values can be marked
						// transmitted.
						stopServiceValueIds.add(stopServiceValue.getId());
						stopBuilder.addStopServiceValues(stopServiceValueBuilder);
						add = true;
					}

					tourPartBuilder.addStops(stopBuilder);
				}
				tourBuilder.addTourParts(tourPartBuilder);
			}
			// Example: in value-update mode, an unchanged tour with no new positions, no changed
			// stops and only transmitted values is left out of the list.
			if (add) {
				tourListBuilder.addTours(tourBuilder);
			}
		}

		TourMessage tourMessage = new TourMessage(tourListBuilder.build(), tourIds, stopIds, geoTrackingIds,
				stopServiceValueIds);
		return tourMessage;
	}

	/**
	 * Maps the message enum to the local enum by listed constant; any constant not listed yields
	 * null.
	 */
	private GpsStatus convert(Mobile.Stop.GpsStatus gpsStatus) {
		switch (gpsStatus) {
		case NONE:
			return GpsStatus.NONE;
		case DONE:
			return GpsStatus.DONE;
		case OK:
			return GpsStatus.OK;
		}
		return null;
	}

	/**
	 * This is the reverse of the mapping above, used when stop GPS status is written into a
	 * message. Any unlisted constant yields null.
	 */
	private Mobile.Stop.GpsStatus convert(GpsStatus gpsStatus) {
		switch (gpsStatus) {
		case NONE:
			return Mobile.Stop.GpsStatus.NONE;
		case DONE:
			return Mobile.Stop.GpsStatus.DONE;
		case OK:
			return Mobile.Stop.GpsStatus.OK;
		}
		return null;
	}

	/**
	 * Maps the local tracking type to the message position type; any unlisted constant yields
	 * null.
	 */
	private Mobile.GeoPosition.GeoPositionType convert(GeoTrackingType geoPositionType) {
		switch (geoPositionType) {
		case GPS:
			return Mobile.GeoPosition.GeoPositionType.GPS;
		case NETWORK:
			return Mobile.GeoPosition.GeoPositionType.NETWORK;
		}
		return null;
	}

	/**
	 * Pairs the built TourList with the database ids of the tours, stops, tracking records and
	 * service values that went into it. The acknowledgement reloads those records by id instead of
	 * searching the message.
	 */
	private static class TourMessage {
		private TourList tourList;
		private Collection<Long> stopIds;
		private Collection<Long> geoTrackingIds;
		private Collection<Long> tourIds;
		private Collection<Long> serviceValueIds;

		/**
		 * The constructor takes tourIds before stopIds, unlike the field order, so callers must
		 * follow the parameter order.
		 */
		public TourMessage(TourList tourList, Collection<Long> tourIds, Collection<Long> stopIds,
				Collection<Long> geoTrackingIds, Collection<Long> serviceValueIds) {
			super();
			this.tourList = tourList;
			this.stopIds = stopIds;
			this.geoTrackingIds = geoTrackingIds;
			this.tourIds = tourIds;
			this.serviceValueIds = serviceValueIds;
		}

		public TourList getTourList() {
			return tourList;
		}

		public Collection<Long> getStopIds() {
			return stopIds;
		}

		public Collection<Long> getGeoTrackingIds() {
			return geoTrackingIds;
		}

		public Collection<Long> getTourIds() {
			return tourIds;
		}

		public Collection<Long> getServiceValueIds() {
			return serviceValueIds;
		}
	}
}
