/*
 * Syncs area substitution requests with the server: every stored request is sent in one protobuf
 * list, and the list in the reply decides the local set. Records are matched by external id. New
 * ids are inserted with response status OPEN, known ids are updated only when a field differs, and
 * local records missing from the reply are deleted. Local duplicates of one id are also deleted.
 * The caller's handler, if present, gets the raw result, and gets onDataChanged when a record was
 * inserted, changed or removed as a duplicate.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaSubstitutionRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.AreaSubstitutionResponseStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.AreaSubstitutionStatus;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;

public class CommunicationAreaSubstitutionSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler>{

	@Override
	public void executeImmediate(final Context context, final SyncJobServerRequestResultHandler serverRequestResultHandler, boolean useHandler) {
		List<AreaSubstitutionRequestDo> areaSubstitions = null;
		CommunicationDao communicationDao = null;
		try {
			communicationDao = CommunicationDaoImpl.newInstance(context, true);
			areaSubstitions = new ArrayList<>(communicationDao.fetchAll(AreaSubstitutionRequestDo.class));
		} finally {
			if (communicationDao != null) {
				communicationDao.release();
			}
		}
		Mobile.AreaSubstitutionRequestList.Builder asrPB = Mobile.AreaSubstitutionRequestList.newBuilder();
		// Each stored record becomes one request message that carries its local response status,
		// converted by adding the RESPONSE_ prefix.
		areaSubstitions.forEach((asrd)-> {
			asrPB.addAreaSubstitutionRequests(
					Mobile.AreaSubstitutionRequest.newBuilder()
					.setArea(asrd.getShortcut())
					.setAreaName(asrd.getAreaName())
					.setDate(asrd.getDate().getTime())
					.setDeliveryRound(asrd.getDeliveryRound())
					.setId(asrd.getExternalId())
					.setLayer(asrd.getLayer())
					.setResponseStatus(convert(asrd.getResponseStatus()))
					.setStatus(convert(asrd.getStatus()))
					);
		}
		);
		// useHandler is passed through to the request object; the anonymous handler below
		// processes the reply before forwarding it to the caller.
		CommunicationServerRequestObjectImpl serverRequest = new CommunicationServerRequestObjectImpl(context, useHandler);
		serverRequest.handleAreaSubstitutions(asrPB.build(), new ServerRequestResultHandler(){

			@Override
			public void handleResult(String result) {
				// A string result is only forwarded; local data is not touched.
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
				}
			}

			@Override
			public void handleResult(byte[] result) {
				// Records whether any insert, update or duplicate delete happened, which decides
				// whether onDataChanged is called.
				boolean updated = false;
				try {
					Mobile.AreaSubstitutionRequestList areaSubstitutionRequestList = Mobile.AreaSubstitutionRequestList.parseFrom(result);
					CommunicationDao communicationDao = null;
					try {
						communicationDao = CommunicationDaoImpl.newInstance(context, true);
						Collection<AreaSubstitutionRequestDo> area = communicationDao.fetchAll(AreaSubstitutionRequestDo.class);
						Map<Long, AreaSubstitutionRequestDo> areas = new HashMap<>();
						for (AreaSubstitutionRequestDo aDo:area) {
							Long id = aDo.getExternalId();
							// The first record seen for an external id is kept. Any later record
							// with the same id is deleted at once and counts as a change.
							if (areas.get(id) == null) {
								areas.put(id, aDo);
							} else {
								communicationDao.delete(aDo);
								updated = true;
							}
						}
						List<Mobile.AreaSubstitutionRequest> areaSubstitutionRequestsList = areaSubstitutionRequestList.getAreaSubstitutionRequestsList();
						for (Mobile.AreaSubstitutionRequest asr:areaSubstitutionRequestsList) {
							Long id = asr.getId();
							Date date = new Date(asr.getDate());
							String layer = asr.getLayer();
							String shortcut = asr.getArea();
							String areaName = asr.getAreaName();
							String deliveryRound = asr.getDeliveryRound();
							AreaSubstitutionStatus status = convert(asr.getStatus());
							// Removing the match from the map leaves behind only the local records
							// that are absent from the reply.
							AreaSubstitutionRequestDo areaSubstitution = areas.remove(id);
							boolean changed;
							if (areaSubstitution == null) {
								// New entries start with response status OPEN; the response status
								// in the reply is not read.
								areaSubstitution = new AreaSubstitutionRequestDo(
										id,
										date,
										layer,
										shortcut,
										areaName,
										deliveryRound,
										status,
										AreaSubstitutionResponseStatus.OPEN
										);
								changed = true;
							} else {
								// Compares date, layer, shortcut, area name, delivery round and
								// status. Response status is not compared or overwritten, so the
								// local response survives an update.
								changed = !new EqualsBuilder().append(areaSubstitution.getDate(), date).append(areaSubstitution.getLayer(), layer)
										.append(areaSubstitution.getShortcut(), shortcut).append(areaSubstitution.getAreaName(), areaName).append(areaSubstitution.getDeliveryRound(), deliveryRound)
										.append(areaSubstitution.getStatus(), status).isEquals();
								if (changed) {
									areaSubstitution.setDate(date);
									areaSubstitution.setLayer(layer);
									areaSubstitution.setShortcut(shortcut);
									areaSubstitution.setAreaName(areaName);
									areaSubstitution.setDeliveryRound(deliveryRound);
									areaSubstitution.setStatus(status);
								}
							}
							if (changed) {
								communicationDao.saveOrUpdate(areaSubstitution);
							}
							updated |= changed;
						}
						// For example, local ids 1, 2 and 3 with reply ids 2 and 4 leave 1 and 3
						// in the map, and they are deleted here; 4 is inserted and 2 is saved only
						// if it differs. These deletions do not set updated.
						communicationDao.delete(areas.values());
					} finally {
						if (communicationDao != null) {
							communicationDao.release();
						}
					}
				} catch (InvalidProtocolBufferException e) {
					Logger.error(CommunicationAreaSubstitutionSyncJob.class, e.getMessage(), e);
				}
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleResult(result);
					if (updated) {
						serverRequestResultHandler.onDataChanged();
					}
				}
			}

			@Override
			public void handleCommunicationException(CommunicationException communiationException) {
				if (serverRequestResultHandler != null) {
					serverRequestResultHandler.handleCommunicationException(communiationException);
				}
			}
		});
	}
	
	 /**
	  * Values are mapped by constant name, so both enums must share the same names, or valueOf
	  * throws IllegalArgumentException.
	  */
	 private AreaSubstitutionStatus convert(Mobile.AreaSubstitutionRequest.AreaSubstitutionStatus status) {
		return AreaSubstitutionStatus.valueOf(status.name());
	}
	 
	private Mobile.AreaSubstitutionRequest.AreaSubstitutionStatus convert(AreaSubstitutionStatus status) {
		return Mobile.AreaSubstitutionRequest.AreaSubstitutionStatus.valueOf(status.name());
	}

	private Mobile.AreaSubstitutionRequest.AreaSubstitutionResponseStatus convert(AreaSubstitutionResponseStatus status) {
		// The protobuf response enum names carry a RESPONSE_ prefix, so OPEN maps to
		// RESPONSE_OPEN.
		return Mobile.AreaSubstitutionRequest.AreaSubstitutionResponseStatus.valueOf("RESPONSE_" +status.name());
	}

}
