/*
 * Mirrors the server's loan object list into the local database. executeImmediate requests the
 * list, and on a byte result parses it and calls updateLoanObjectList before notifying the caller.
 * Local records are grouped by external id, each server object reuses one of them or creates a new
 * one, and every local record left unclaimed is deleted. getExecutionIntervalInSeconds schedules
 * the job hourly.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.LoanObjectDo;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LoanObjectSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler> {

    @Override
    public void executeImmediate(final Context context, final SyncJobServerRequestResultHandler serverRequestResultHandler, final boolean useHandler) {
        CommunicationServerRequestObjectImpl communicationServerRequestObject = new CommunicationServerRequestObjectImpl(context, useHandler);
        communicationServerRequestObject.fetchLoanObjects(new ServerRequestResultHandler() {
            @Override
            public void handleResult(String serverResult) {
                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleResult(serverResult);
                }
            }
            @Override
            public void handleResult(byte[] serverResult) {
                Mobile.LoanObjectList loanObjectList;
                try {
                    // A parse failure is rethrown as a RuntimeException, so neither the database
                    // update nor the caller's handler runs.
                    loanObjectList = Mobile.LoanObjectList.parseFrom(serverResult);
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e);
                }
                updateLoanObjectList(context, loanObjectList);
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
     * Reconciles by external id rather than by position. Example: local records with ids [5, 5, 7]
     * and a server list [5] result in the first 5 being updated, then the second 5 and the 7 being
     * deleted.
     */
    private void updateLoanObjectList(Context context, Mobile.LoanObjectList loanObjectList) {

        CommunicationDao communicationDao = null;
        try {
            communicationDao = CommunicationDaoImpl.newInstance(context, false);

            Collection<LoanObjectDo> loanObjectsDo = communicationDao.fetchAll(LoanObjectDo.class);

            // Groups the local records per external id, so duplicate local ids can each be claimed
            // once.
            Map<Long, List<LoanObjectDo>> loanObjectDos = new HashMap<>();
            for (LoanObjectDo loanObjectDo : loanObjectsDo) {
                Long externalId = loanObjectDo.getExternalId();
                List<LoanObjectDo> loanObjectDoList = loanObjectDos.get(externalId);
                if (loanObjectDoList == null) {
                    loanObjectDoList = new LinkedList<>();
                    loanObjectDos.put(externalId, loanObjectDoList);
                }
                loanObjectDoList.add(loanObjectDo);
            }

            for (Mobile.LoanObject loanObject : loanObjectList.getLoanObjectsList()) {
                Long externalId = loanObject.getId();
                List<LoanObjectDo> loanObjectDoList = loanObjectDos.get(externalId);
                String name = loanObject.getName();
                int amount = loanObject.getAmount();
                LoanObjectDo loanObjectDo;
                // A server id with no unclaimed local record creates a new one. This includes a
                // second server entry with the same id once that id's local records are used up.
                if (loanObjectDoList == null || loanObjectDoList.isEmpty()) {
                    loanObjectDo = new LoanObjectDo(externalId, name, amount);
                } else {
                    // Removing the claimed record from its list keeps it out of the deletion pass
                    // below.
                    loanObjectDo = loanObjectDoList.remove(0);
                    loanObjectDo.setName(name);
                    loanObjectDo.setAmount(amount);
                }
                communicationDao.saveOrUpdate(loanObjectDo);
            }

            // Whatever remains here was not claimed by any server object: duplicates or ids the
            // server no longer lists.
            for (List<LoanObjectDo> leftLoanObjectDos : loanObjectDos.values()) {
                for (LoanObjectDo leftLoanObjectDo : leftLoanObjectDos) {
                    communicationDao.delete(leftLoanObjectDo);
                }
            }

        } finally {
            if (communicationDao != null) {
                communicationDao.release();
            }
        }

    }

    @Override
    public int getExecutionIntervalInSeconds() {
        // Expressed in seconds, so 60*60 is one hour.
        return 60*60; // every hour
    }

}
