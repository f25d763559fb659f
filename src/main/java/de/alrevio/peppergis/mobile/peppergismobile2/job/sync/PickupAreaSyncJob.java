/*
 * Pulls the pickup areas from the server, parses the bytes as a protobuf PickupAreaList and
 * mirrors them into the local database before passing the raw result on to the optional caller
 * handler. Stored rows are grouped by shortcut, layer, delivery round and the value
 * TimeUtil.getDayTripel returns for their date. Each server area either reuses one row from its
 * group, taking the server's name, or becomes a new row. Rows left unclaimed in any group are
 * deleted.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.HistoryTourRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.PickupAreaDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ralsarix.util.datatypes.Quad;

public class PickupAreaSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler>{

	@Override
	public void executeImmediate(final Context context, final SyncJobServerRequestResultHandler serverRequestResultHandler, boolean useHandler) {
		final HistoryTourRequestObjectImpl requestObject = new HistoryTourRequestObjectImpl(context, useHandler);
		requestObject.pullPickupAres(new ServerRequestResultHandler() {

			@Override
			public void handleResult(String result) {
				if (null != serverRequestResultHandler){
					serverRequestResultHandler.handleResult(result);
				}
				
			}

			@Override
			public void handleResult(byte[] result) {
				Mobile.PickupAreaList pickupAreaList;
				try {
					pickupAreaList = Mobile.PickupAreaList.parseFrom(result);
				} catch (InvalidProtocolBufferException e) {
					// A payload that cannot be parsed is rethrown unchecked, so no rows change and
					// the caller handler is not called.
					throw new RuntimeException(e);
				}
			
				// The database is updated before the caller handler gets the bytes, so the handler
				// is only told after the rows are stored.
				updatePickupAreaList(context, pickupAreaList);
				
				if (null != serverRequestResultHandler){
					serverRequestResultHandler.handleResult(result);
				}
				
			}

			@Override
			public void handleCommunicationException(CommunicationException ex) {
				if (null != serverRequestResultHandler){
					serverRequestResultHandler.handleCommunicationException(ex);
				}
			}
			
		});

		
	}

	private void updatePickupAreaList(Context context, Mobile.PickupAreaList pickupAreaList) {
		CommunicationDao dao = null;
		try {
			dao = CommunicationDaoImpl.newInstance(context, false);
			
			// group the stored areas by shortcut, layer, delivery round and day
			Collection<PickupAreaDo> daos = dao.fetchAll(PickupAreaDo.class);
			// Several stored rows can share one key, so each key maps to a list and duplicates are
			// claimed one at a time below.
			Map<Quad<String, String, String, ?>, List<PickupAreaDo>> struct = new HashMap<>();
			for (PickupAreaDo pad : daos){
				Quad<String, String, String, ?> key = new Quad<>(pad.getShortcut(), pad.getLayer(), pad.getDeliveryRound(), TimeUtil.getDayTripel(pad.getDate()));
				List<PickupAreaDo> list = struct.get(key);
				if (null == list){
					list = new LinkedList<>();
					struct.put(key, list);
				}
				list.add(pad);
			}
			
			for (Mobile.PickupArea area : pickupAreaList.getPickupAreasList()){
				String shortcut = area.getArea();
				String name = area.getName();
				String layer = area.getLayer();
				String deliveryRound = area.getDeliveryRound();
				// The server date is handed to Date as milliseconds since the epoch.
				Date date = new Date(area.getDate());
				Quad<String, String, String, ?> key = new Quad<>(shortcut, layer, deliveryRound, TimeUtil.getDayTripel(date));
				List<PickupAreaDo> list = struct.get(key);
				PickupAreaDo pickupAreaDo = null;
				if (null == list || list.isEmpty()){
					pickupAreaDo = new PickupAreaDo(shortcut, name, layer, deliveryRound, date);
				} else {
					// Removing the claimed row means the leftovers are exactly what gets deleted
					// later. For example, with two stored rows and three server areas under one
					// key, both rows are reused and one new row is created.
					pickupAreaDo = list.remove(0);
					pickupAreaDo.setName(name);
				}
				
				dao.saveOrUpdate(pickupAreaDo);
			}
			
			// whatever is left was not delivered by the server anymore
			for (List<PickupAreaDo> list : struct.values()){
				for (PickupAreaDo pad : list){
					dao.delete(pad);
				}
			}
			
		} finally {
			// The null check covers newInstance throwing, and the finally block releases the dao
			// even when a save or delete fails.
			if (null != dao){
				dao.release();
			}
		}
	}

	@Override
	public int getExecutionIntervalInSeconds() {
		// 3600 seconds, so the job runs once an hour.
		return 3600;
	}
}
