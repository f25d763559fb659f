/*
 * Mirrors the server's set of correction objects into the local database. The request carries no
 * local state. The parsed response holds two lists, tour correction objects and history-area-tour
 * correction objects, and each list is reconciled against all local rows of its kind through one
 * DAO opened with true and released in finally. Reconciliation indexes local rows by a composite
 * key and removes each server entry's key from that index. Entries whose key was absent are
 * inserted, and local rows left unmatched are deleted.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.proto.Mobile;
import de.alrevio.peppergis.mobile.proto.Mobile.CorrectionHistoryAreaTourObject;
import de.alrevio.peppergis.mobile.proto.Mobile.CorrectionObjectList;
import de.alrevio.peppergis.mobile.proto.Mobile.CorrectionTourObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ralsarix.util.datatypes.Quad;
import org.ralsarix.util.datatypes.Tripel;

public class CorrectionObjectSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler>{

	@Override
	public void executeImmediate(final Context context, final SyncJobServerRequestResultHandler serverRequestResultHandler, final boolean useHandler) {

		final CommunicationServerRequestObjectImpl communicationServerRequestObjectImpl = new CommunicationServerRequestObjectImpl(context, useHandler);
		
		communicationServerRequestObjectImpl.fetchCorrectionObjects( new ServerRequestResultHandler() {

			@Override
			public void handleResult(String result) {
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
				}
			}
			
			@Override
			public void handleResult(byte[] result) {

				// On a parse failure the error is logged and the method returns, so nothing is
				// written and the caller's handleResult is not invoked.
				try {
					final CorrectionObjectList correctionObjectList = Mobile.CorrectionObjectList.parseFrom(result);
					
					CommunicationDao communicationDao = null;
					try {
						communicationDao = CommunicationDaoImpl.newInstance(context, true);
						
						final List<CorrectionTourObject> correctionObjectsList = correctionObjectList.getCorrectionTourObjectsList();
						// Tour objects are reconciled before history-area-tour objects, both
						// through the same DAO instance.
						handleTourCorrectionObjects(correctionObjectsList, communicationDao);
						
						final List<CorrectionHistoryAreaTourObject> correctionHistoryAreaTourObjectList = correctionObjectList.getCorrectionHistoryAreaTourObjectList();
						handleHistoryAreaTourObjects(correctionHistoryAreaTourObjectList, communicationDao);
					} finally {				
						if (communicationDao != null) {
							communicationDao.release();
						}
					}
					
				} catch (InvalidProtocolBufferException e) {
					Logger.error(CommunicationRequestSyncJob.class, e.getMessage(), e);
					return;
				}				

				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
				}
			}
			
			@Override
			public void handleCommunicationException(final CommunicationException ex) {
			}
		});
	}
	
	/**
	 * Keys are layer, area, delivery round and date. Example: local keys K1 and K2 with server
	 * keys K2 and K3 keep K2 untouched, insert K3 and delete K1. A key repeated in the response
	 * matches only once, and its later repeat is inserted as a new row.
	 */
	private void handleHistoryAreaTourObjects(final List<CorrectionHistoryAreaTourObject> correctionHistoryAreaTourObjectList, final CommunicationDao communicationDao) {

		final Collection<HistoryAreaTourCorrectionObjectDo> localHistoryAreaTourCorrectionObjects = communicationDao.fetchAllHistoryAreaTourCorrectionObjects();

		final Map<Quad<String, String, String, Date>, HistoryAreaTourCorrectionObjectDo> localMap = new HashMap<>();
		localHistoryAreaTourCorrectionObjects.forEach(e -> localMap.put(new Quad<>(e.getLayer(),e.getArea(),e.getDeliveryRound(),e.getDate()), e));

		for (final CorrectionHistoryAreaTourObject externalCorrectionHistoryAreaTourObject : correctionHistoryAreaTourObjectList) {

			// The date arrives as epoch milliseconds; since Date equality compares millisecond
			// values, the key matches a local row only if its date is identical to the
			// millisecond.
			final Date externalDate = new Date(externalCorrectionHistoryAreaTourObject.getDate());
			final String externalLayer = externalCorrectionHistoryAreaTourObject.getLayer();
			final String externalArea = externalCorrectionHistoryAreaTourObject.getArea();
			final String externalDeliveryRound = externalCorrectionHistoryAreaTourObject.getDeliveryRound();
			
			// Removing rather than reading the key is what leaves only unmatched local rows in the
			// map for the deletion pass.
			final HistoryAreaTourCorrectionObjectDo correctionObjectFromLocal = localMap.remove(new Quad<>(externalLayer, externalArea, externalDeliveryRound, externalDate));
			if (correctionObjectFromLocal == null) {
				// The constructor takes area before layer, which is not the key's order.
				final HistoryAreaTourCorrectionObjectDo newCorrectionObject = new HistoryAreaTourCorrectionObjectDo(externalDate, externalArea, externalLayer, externalDeliveryRound);
				communicationDao.saveOrUpdate(newCorrectionObject);
			}
		}
		
		// By now the map holds only local rows no server entry claimed, and each of them is
		// deleted.
		final Collection<HistoryAreaTourCorrectionObjectDo> correctObjectsTodelete = localMap.values();
		for (HistoryAreaTourCorrectionObjectDo hatcod : correctObjectsTodelete) {
			communicationDao.delete(hatcod);
		}
	}

	/**
	 * Same remove-insert-delete reconciliation, keyed by tour id, tour name and date; existing
	 * matches are left unchanged, so a changed tour name or date shows up as one delete plus one
	 * insert.
	 */
	private void handleTourCorrectionObjects(final List<CorrectionTourObject> pCorrectionObjectsList, final CommunicationDao communicationDao) {

		final Collection<TourCorrectionObjectDo> localCorrectionObjects = communicationDao.fetchAllTourCorrectionObjects();

		final Map<Tripel<Long, String, Date>, TourCorrectionObjectDo> localMap = new HashMap<>();
		localCorrectionObjects.forEach(e -> localMap.put(new Tripel<>(e.getTourId(),e.getTourName(),e.getDate()), e));

		for (final CorrectionTourObject externalCorrectionObject : pCorrectionObjectsList) {

			final Date externalDate = new Date(externalCorrectionObject.getDate());
			final Long externalTourId = externalCorrectionObject.getTourId();
			final String externalTourName = externalCorrectionObject.getTourName();
			
			final TourCorrectionObjectDo correctionObjectFromLocal = localMap.remove(new Tripel<>(externalTourId, externalTourName, externalDate));
			if (correctionObjectFromLocal == null) {
				final TourCorrectionObjectDo newCorrectionObject = new TourCorrectionObjectDo(externalDate, externalTourId, externalTourName);
				communicationDao.saveOrUpdate(newCorrectionObject);
			}
		}
		
		final Collection<TourCorrectionObjectDo> correctObjectsTodelete = localMap.values();
		for (TourCorrectionObjectDo tcod : correctObjectsTodelete) {
			communicationDao.delete(tcod);
		}
		
	}

}
