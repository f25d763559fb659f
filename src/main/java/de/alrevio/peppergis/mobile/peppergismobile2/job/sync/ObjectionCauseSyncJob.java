/*
 * Pulls the objection main causes, each with its sub causes, from the server and mirrors them into
 * the local database. executeImmediate sends the request. When bytes come back, they are parsed as
 * a protobuf list and updateObjectionCauses reconciles the list with the stored rows, and only
 * then is the caller's handler given the result. Stored rows are matched to server entries by
 * their value string. Matched rows are updated in place with the server's name, description and
 * list position as sort order, unknown values get new rows, and rows the server no longer lists
 * are deleted together with their sub causes. String messages and communication errors go straight
 * to the optional handler.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ObjectionServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionMainCauseDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionSubCauseDo;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionMainCause;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionMainCauseList;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionSubCause;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectionCauseSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler> {

    @Override
    public void executeImmediate(Context context, SyncJobServerRequestResultHandler serverRequestResultHandler, boolean useHandler) {
        new ObjectionServerRequestObjectImpl(context, useHandler).pullObjectionCauses(new ServerRequestResultHandler() {
            @Override
            public void handleResult(String message) {
                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleResult(message);
                }
            }

            @Override
            public void handleResult(byte[] result) {
                ObjectionMainCauseList mainCauses = null;
                try {
                    mainCauses = ObjectionMainCauseList.parseFrom(result);
                } catch (InvalidProtocolBufferException e) {
                    // A reply that cannot be parsed is rethrown unchecked, so neither the database
                    // update nor the handler notification happens.
                    throw new RuntimeException(e);
                }

                // The database is updated before the handler sees the result, so a caller reacting
                // to it already reads the new causes.
                updateObjectionCauses(context, mainCauses);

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

    private void updateObjectionCauses(Context context, ObjectionMainCauseList objectionMainCauseList) {
        ObjectionDao objectionDao = null;
        try {
            // The DAO is released in the finally block even when reconciliation throws.
            objectionDao = ObjectionDaoImpl.newInstance(context, false);

            String[] sortOrderProperties = {"sort_order",};

            // Rows come sorted by sort_order, so of several rows sharing one value the first in
            // sort order is the one kept below.
            List<ObjectionMainCauseDo> savedMainCauses = objectionDao.fetchAll(ObjectionMainCauseDo.class, sortOrderProperties);


            // tidy up
            for (ObjectionSubCauseDo oscd : objectionDao.fetchAll(ObjectionSubCauseDo.class)) {
                // Sub causes whose main cause no longer resolves are orphans and are removed
                // before matching starts.
                if (oscd.getMainCause(objectionDao) == null) {
                    // no main cause
                    objectionDao.delete(oscd);
                }
            }

            Map<String, ObjectionMainCauseDo> mainCauseNamesMap = new HashMap<>();

            for (ObjectionMainCauseDo omcd : savedMainCauses) {
                String mainCauseValue = omcd.getValue();
                // A repeated value means a duplicate row, which is deleted together with its sub
                // causes.
                if (mainCauseNamesMap.containsKey(mainCauseValue)) {
                    delete(omcd, objectionDao);
                } else {
                    mainCauseNamesMap.put(mainCauseValue, omcd);
                }
            }

            int mainCauseSortOrder = 0;
            for (ObjectionMainCause mc : objectionMainCauseList.getMainCausesList()) {
                // remove hands over the matching stored row, or null to create one, and takes it
                // out of the map so that only unlisted rows remain afterwards; the third server
                // entry gets sort order 2.
                saveOrUpdate(mc, mainCauseNamesMap.remove(mc.getValue()), mainCauseSortOrder, objectionDao);
                mainCauseSortOrder++;
            }

            for (ObjectionMainCauseDo expiredMainCause : mainCauseNamesMap.values()) {
                delete(expiredMainCause, objectionDao);
            }

        } finally {
            if (objectionDao != null) {
                objectionDao.release();
            }
        }
    }

    /**
     * Sub causes are deleted before their main cause so none is left referring to a removed row.
     */
    private void delete(ObjectionMainCauseDo expiredMainCause, ObjectionDao objectionDao) {
        objectionDao.delete(expiredMainCause.getSubCauses(objectionDao));
        objectionDao.delete(expiredMainCause);
    }

    private void saveOrUpdate(ObjectionMainCause mc, ObjectionMainCauseDo mainCauseDo, int mainSortOrder, ObjectionDao objectionDao) {
        if (mainCauseDo == null) {
            mainCauseDo = new ObjectionMainCauseDo(mc.getName(), mc.getValue(), mc.getDescription(), mainSortOrder);
        } else {
            mainCauseDo.setName(mc.getName());
            mainCauseDo.setDescription(mc.getDescription());
            mainCauseDo.setSortOrder(mainSortOrder);
        }
        // The main cause is saved before its sub causes are read or created, because new sub
        // causes reference it.
        objectionDao.saveOrUpdate(mainCauseDo);


        int subSortOrder = 0;

        // Sub causes are deduplicated by value within this main cause in the same way as main
        // causes.
        List<ObjectionSubCauseDo> savedSubCauses = mainCauseDo.getSubCauses(objectionDao);
        Map<String, ObjectionSubCauseDo> subCauseNamesMap = new HashMap<>();
        for (ObjectionSubCauseDo oscd : savedSubCauses) {
            String subCauseValue = oscd.getValue();
            if (subCauseNamesMap.containsKey(subCauseValue)) {
                objectionDao.delete(oscd);
            } else {
                subCauseNamesMap.put(subCauseValue, oscd);
            }
        }

        for (ObjectionSubCause subCause : mc.getSubCausesList()) {
            // Matching is by value within this main cause only; unmatched entries get a new row
            // linked to mainCauseDo.
            ObjectionSubCauseDo subCauseDo = subCauseNamesMap.remove(subCause.getValue());
            if (subCauseDo == null) {
                subCauseDo = new ObjectionSubCauseDo(subCause.getName(), subCause.getValue(), subCause.getDescription(), subSortOrder, mainCauseDo);
            } else {
                subCauseDo.setName(subCause.getName());
                subCauseDo.setDescription(subCause.getDescription());
                subCauseDo.setSortOrder(subSortOrder);
            }

            objectionDao.saveOrUpdate(subCauseDo);
            subSortOrder++;
        }

        for (ObjectionSubCauseDo expiredSubCause : subCauseNamesMap.values()) {
            objectionDao.delete(expiredSubCause);
        }
    }

    @Override
    public int getExecutionIntervalInSeconds() {
        // 60 * 30 = 1800 seconds, that is every thirty minutes.
        return 60 * 30;
    }
}
