/*
 * Synchronizes objections in two phases, first pushing local changes and then pulling the server's
 * state. executeImmediate collects the untransmitted objections and histories and pushes them.
 * pullObjections starts only if the server answers with the text ok. The pull sends the external
 * id, version, image and transmitted history ids and versions of every stored objection, and it
 * keeps that local list. The reply is expected to list one entry per sent objection in the same
 * order, followed by the objections that are new to the device. handlePullResultInternal walks
 * both lists in step. It deletes local objections whose reply entry has no version, rewrites
 * changed ones and inserts the extra ones. When anything changed, the handler also gets
 * onDataChanged.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ObjectionServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.ObjectionDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionHistoryDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ObjectionHistoryStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ObjectionType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.Salutation;
import de.alrevio.peppergis.mobile.proto.Mobile.Objection;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionHistory;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionHistory.ObjectionStatus;
import de.alrevio.peppergis.mobile.proto.Mobile.ObjectionList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

public class ObjectionSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler> {

    @Override
    public void executeImmediate(Context context, SyncJobServerRequestResultHandler serverRequestResultHandler, boolean useHandler) {
        // The push payload is read from the database before the request is made.
        ObjectionList objectionList = fetchObjectionListForUpdate(context);
        new ObjectionServerRequestObjectImpl(context, useHandler).pushObjections(objectionList, new ServerRequestResultHandler() {

            @Override
            public void handleResult(String message) {
                // A null message counts as empty, and case and surrounding whitespace are ignored,
                // so " OK " starts the pull while null or any other text does not.
                String treatedMessage = StringUtil.nullToEmpty(message).trim().toLowerCase();
                if ("ok".equals(treatedMessage)) {
                    // The pull is started before the push message is passed on, and its results go
                    // to the same handler, so one handler can receive several results from one
                    // run.
                    pullObjections(context, serverRequestResultHandler, useHandler);
                }
                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleResult(message);
                }
            }

            @Override
            public void handleResult(byte[] result) {
                // nothing relevant to do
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

    private void pullObjections(Context context, SyncJobServerRequestResultHandler serverRequestResultHandler, boolean useHandler) {
        // Element 1 is the request and element 2 the local rows in the same order; both are kept
        // so the reply can be paired with the rows it answers.
        Tupel<ObjectionList, List<ObjectionDo>> syncTupel = fetchObjectionListForPull(context);
        new ObjectionServerRequestObjectImpl(context, useHandler).pullObjections(syncTupel.getElement1(), new ServerRequestResultHandler() {
            @Override
            public void handleResult(String message) {
                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleResult(message);
                }
            }

            @Override
            public void handleResult(byte[] result) {
                ObjectionList objectionList = null;
                try {
                    objectionList = ObjectionList.parseFrom(result);
                } catch (InvalidProtocolBufferException e) {
                    // An unparsable reply is rethrown unchecked, so neither the database nor the
                    // handler is touched.
                    throw new RuntimeException(e);
                }

                boolean changed = handlePullResultInternal(context, objectionList, syncTupel.getElement2());

                if (serverRequestResultHandler != null) {
                    serverRequestResultHandler.handleResult(result);
                    // onDataChanged follows the raw result and is sent only when there is a
                    // handler and at least one row was inserted, rewritten or deleted.
                    if (changed) {
                        serverRequestResultHandler.onDataChanged();
                    }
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

    private boolean handlePullResultInternal(Context context, ObjectionList objectionList, List<ObjectionDo> objectionDos) {
        boolean changed = false;
        ObjectionDao objectionDao = null;
        try {
            objectionDao = ObjectionDaoImpl.newInstance(context, false);
            // The two iterators pair entries by position: reply entry i answers local objection i,
            // and reply entries beyond the local count are new objections.
            Iterator<Objection> objectionIter = objectionList.getObjectionsList().iterator();
            Iterator<ObjectionDo> objectionDoIter = objectionDos.iterator();

            InternalStorageHandler internalStorageHandler = new InternalStorageHandler(context);

            while (objectionDoIter.hasNext()) {
                ObjectionDo objectionDo = objectionDoIter.next();
                // The reply must hold at least as many entries as there are local rows, otherwise
                // next throws.
                Objection objection = objectionIter.next();
                // A reply entry without a version marks an objection the server no longer has;
                // with a version it carries the server's current state.
                if (objection.getHasVersion()) {
                    // update 
                    if (isChanged(objection, objectionDo, objectionDao)) {
                        saveOrUpdateObjection(objection, objectionDo, objectionDao, internalStorageHandler);
                        changed = true;
                    }
                } else {
                    // delete
                    deleteObjection(objectionDo, objectionDao);
                    changed = true;
                }
            }
            // all left objections shall be saved
            while (objectionIter.hasNext()) {
                // Leftover reply entries have no local row, so each is inserted with objectionDo
                // null.
                saveOrUpdateObjection(objectionIter.next(), null, objectionDao, internalStorageHandler);
                changed = true;
            }

        } finally {
            if (objectionDao != null) {
                objectionDao.release();
            }
        }

        return changed;
    }

    /**
     * Reports a change when the versions differ, when the history counts differ, or when any local
     * history lacks an external id or does not match a reply history with the same id and version.
     * Example: versions 3 and 3 and two histories on each side, but one local history has version
     * 1 where the reply has 2, gives true.
     */
    private boolean isChanged(Objection objection, ObjectionDo objectionDo, ObjectionDao objectionDao) {

        if (objectionDo == null) {
            return true;
        }

        boolean changed = !new EqualsBuilder().append(objection.getVersion(), objectionDo.getExternalVersion().intValue()).isEquals();

        if (!changed) {

            List<ObjectionHistory> isHistories = objection.getObjectionHistoriesList();
            Collection<ObjectionHistoryDo> shouldHistories = objectionDo.getHistories(objectionDao);

            changed = isHistories.size() != shouldHistories.size();
            if (!changed) {

                // transfer to a map
                Map<Long, Integer> isHisotriesMap = new HashMap<>();
                // If the reply repeats a history id, the last version seen for it is the one
                // compared.
                isHistories.forEach(ohs -> isHisotriesMap.put(ohs.getId(), ohs.getVersion()));

                for (ObjectionHistoryDo shouldHistory : shouldHistories) {
                    Long shouldId = shouldHistory.getExternalId();
                    // A local history without an external id was never confirmed by the server, so
                    // the objection is treated as changed.
                    if (shouldId == null) {
                        changed = true;
                        break;
                    }


                    Integer isVersion = isHisotriesMap.get(shouldId);
                    // Versions are compared as int values, not as Integer references.
                    if (isVersion == null || !(isVersion.intValue() == shouldHistory.getExternalVersion().intValue())) {
                        // different version or not existing
                        changed = true;
                        break;
                    }
                }

            }

        }

        return changed;
    }

    private void deleteObjection(ObjectionDo objectionDo, ObjectionDao objectionDao) {
        // Histories are deleted before their objection so none refers to a removed row.
        objectionDao.delete(objectionDo.getHistories(objectionDao));
        objectionDao.delete(objectionDo);
    }

    private void saveOrUpdateObjection(Objection objection, ObjectionDo objectionDo, ObjectionDao objectionDao, InternalStorageHandler internalStorageHandler) {
        Double x = null;
        Double y = null;
        // Coordinates are taken only when the reply flags them; otherwise x and y are stored as
        // null.
        if (objection.getHasCoord()) {
            x = objection.getX();
            y = objection.getY();
        }
        if (objectionDo == null) {
            // A new row takes its external id and version from the reply and maps the salutation
            // and type enums by name, so their constant names must match the protobuf enums.
            objectionDo = new ObjectionDo(internalStorageHandler, Long.valueOf(objection.getId()), Integer.valueOf(objection.getVersion()), new Date(objection.getIncidentDate()),
                    new Date(objection.getObjectionDate()), objection.getDistributionOrderNumber(), objection.getFirstName(), objection.getLastName(),
                    objection.getCompanyName(), objection.getHasSalutation() ? Salutation.valueOf(objection.getSalutation().name()) : null,
                    objection.getCountry(),
                    objection.getPostcode(), objection.getCity(), objection.getDistrict(), objection.getStreet(), objection.getHousenumber(), objection.getHousenumberExtension(),
                    x, y, objection.getSubscriptionNumber(), objection.getLetterNumber(), ObjectionType.valueOf(objection.getType().name()), objection.getStopName(),
                    objection.getTourName(), Boolean.valueOf(false), objection.getHasImage() ? objection.getImage().toByteArray() : null, Boolean.valueOf(false));
            objectionDao.saveOrUpdate(objectionDo);
        } else {
            Integer version = Integer.valueOf(objection.getVersion());

            objectionDo.setCity(objection.getCity());
            objectionDo.setCompanyName(objection.getCompanyName());
            objectionDo.setCountry(objection.getCountry());
            objectionDo.setDistributionOrderNumber(objection.getDistributionOrderNumber());
            objectionDo.setDistrict(objection.getDistrict());
            objectionDo.setExternalVersion(version);
            objectionDo.setFirstName(objection.getFirstName());
            objectionDo.setHousenumber(objection.getHousenumber());
            objectionDo.setHousenumberExtension(objection.getHousenumberExtension());
            objectionDo.setIncidentDate(new Date(objection.getIncidentDate()));
            objectionDo.setLastName(objection.getLastName());
            objectionDo.setLetterNumber(objection.getLetterNumber());
            objectionDo.setObjectionDate(new Date(objection.getObjectionDate()));
            objectionDo.setPostcode(objection.getPostcode());
            // Without the salutation flag the stored salutation is cleared rather than left
            // unchanged.
            objectionDo.setSalutation(objection.getHasSalutation() ? Salutation.valueOf(objection.getSalutation().name()) : null);
            objectionDo.setStopName(objection.getStopName());
            objectionDo.setStreet(objection.getStreet());
            objectionDo.setSubscriptionNumber(objection.getSubscriptionNumber());
            objectionDo.setTourName(objection.getTourName());
            objectionDo.setType(ObjectionType.valueOf(objection.getType().name()));
            objectionDo.setX(x);
            objectionDo.setY(y);

            // A server update marks the objection unviewed and clears the image-change flag, since
            // the stored image now equals the server's.
            objectionDo.setViewed(Boolean.FALSE);

            objectionDo.setImage(objection.getHasImage() ? objection.getImage().toByteArray() : null);
            objectionDo.setImageChanged(Boolean.FALSE);
        }

        objectionDao.saveOrUpdate(objectionDo);

        // update history
        Map<Long, ObjectionHistoryDo> externalHistoryStatesInDb = new HashMap<>();
        // Local histories without an external id are deleted because the reply's history list
        // replaces them; the others are indexed by external id so they can be reused.
        for (ObjectionHistoryDo ohd : objectionDo.getHistories(objectionDao)) {
            Long id = ohd.getExternalId();
            if (id == null) {
                objectionDao.delete(ohd);
            } else {
                externalHistoryStatesInDb.put(id, ohd);
            }
        }

        // update each
        for (ObjectionHistory history : objection.getObjectionHistoriesList()) {
            // remove gives the row to update or null to insert, and leaves in the map only the
            // histories the reply no longer contains.
            saveOrUpdateObjectionHistory(history, externalHistoryStatesInDb.remove(Long.valueOf(history.getId())), objectionDo, objectionDao);
        }

        // delete others
        externalHistoryStatesInDb.values().forEach(ohs -> objectionDao.delete(ohs));

    }

    private void saveOrUpdateObjectionHistory(ObjectionHistory objectionHistory, ObjectionHistoryDo objectionHistoryDo, ObjectionDo objectionDo, ObjectionDao objectionDao) {
        // Histories written from a server reply are always stored as transmitted.
        Boolean isTransmitted = Boolean.TRUE;
        if (objectionHistoryDo == null) {
            objectionHistoryDo = new ObjectionHistoryDo(
                    Long.valueOf(objectionHistory.getId()),
                    Integer.valueOf(objectionHistory.getVersion()),
                    new Date(objectionHistory.getDate()),
                    ObjectionHistoryStatus.valueOf(objectionHistory.getStatus().name()),
                    objectionHistory.getDescription(),
                    objectionHistory.getHasCause() ? objectionHistory.getCause() : null,
                    objectionHistory.getHasSubCause() ? objectionHistory.getSubCause() : null,
                    objectionDo, isTransmitted);
        } else {
            objectionHistoryDo.setExternalVersion(Integer.valueOf(objectionHistory.getVersion()));
            objectionHistoryDo.setDate(new Date(objectionHistory.getDate()));
            objectionHistoryDo.setStatus(ObjectionHistoryStatus.valueOf(objectionHistory.getStatus().name()));
            objectionHistoryDo.setDescription(objectionHistory.getDescription());
            objectionHistoryDo.setCauseValue(objectionHistory.getHasCause() ? objectionHistory.getCause() : null);
            objectionHistoryDo.setSubCauseValue(objectionHistory.getHasSubCause() ? objectionHistory.getSubCause() : null);
            objectionHistoryDo.setTransmitted(isTransmitted);
        }
        objectionDao.saveOrUpdate(objectionHistoryDo);
    }


    /**
     * Builds the pull request from every stored objection, with its current image and the ids and
     * versions of its transmitted histories. The copied list fixes the order in which the reply is
     * paired later.
     */
    private Tupel<ObjectionList, List<ObjectionDo>> fetchObjectionListForPull(Context context) {

        ObjectionList.Builder objectionList = ObjectionList.newBuilder();
        List<ObjectionDo> objectionDos = null;

        ObjectionDao objectionDao = null;
        try {
            objectionDao = ObjectionDaoImpl.newInstance(context, true);
            objectionDos = new ArrayList<>(objectionDao.fetchAll(ObjectionDo.class));

            for (ObjectionDo od : objectionDos) {
                Objection.Builder b = Objection.newBuilder().setId(od.getExternalId()).setHasVersion(true).setVersion(od.getExternalVersion());
                byte[] image = od.getImage();
                if (image == null) {
                    b.setHasImage(false);
                } else {
                    b.setHasImage(true).setImage(ByteString.copyFrom(image));

                }
                // get histories
                for (ObjectionHistoryDo ohd : od.getHistories(objectionDao)) {
                    Long id = ohd.getExternalId();
                    // Histories without an external id are left out because the server has no id
                    // for them.
                    if (id != null) {
                        b.addObjectionHistories(ObjectionHistory.newBuilder().setId(id.longValue()).setHasVersion(true).setVersion(ohd.getExternalVersion().intValue()));
                    }
                }

                objectionList.addObjections(b);
            }

        } finally {
            if (objectionDao != null) {
                objectionDao.release();
            }
        }

        return new Tupel<>(objectionList.build(), objectionDos);
    }


    /**
     * Groups untransmitted objections and untransmitted histories by the objection's local id. An
     * objection is sent if it or at least one of its histories is untransmitted. An untransmitted
     * history whose objection is not itself untransmitted causes that objection to be loaded with
     * get.
     */
    private ObjectionList fetchObjectionListForUpdate(Context context) {
        Map<Long, Tupel<ObjectionDo, List<ObjectionHistoryDo>>> objectionAndHistories = new HashMap<>();
        ObjectionDao objectionDao = null;
        try {
            objectionDao = ObjectionDaoImpl.newInstance(context, true);
            for (ObjectionDo objectionDo : objectionDao.fetchUntransmittedObjections()) {
                Long id = objectionDo.getId();
                Tupel<ObjectionDo, List<ObjectionHistoryDo>> tupel = objectionAndHistories.get(id);
                // An id that is already present keeps its first entry, so a repeated objection is
                // sent only once.
                if (tupel == null) {
                    objectionAndHistories.put(id, new Tupel<ObjectionDo, List<ObjectionHistoryDo>>(objectionDo, new LinkedList<ObjectionHistoryDo>()));
                }
            }
            for (ObjectionHistoryDo objectionHistoryDo : objectionDao.fetchUntransmittedObjectionHistories()) {
                Long objectIndex = objectionHistoryDo.getObjectionId();
                Tupel<ObjectionDo, List<ObjectionHistoryDo>> tupel = objectionAndHistories.get(objectIndex);
                if (tupel == null) {
                    ObjectionDo objectionDo = objectionDao.get(ObjectionDo.class, objectIndex);
                    tupel = new Tupel<ObjectionDo, List<ObjectionHistoryDo>>(objectionDo, new LinkedList<ObjectionHistoryDo>());
                    objectionAndHistories.put(objectIndex, tupel);
                }

                // The list is filled in the order in which fetchUntransmittedObjectionHistories
                // returns the histories.
                List<ObjectionHistoryDo> histories = tupel.getElement2();
                histories.add(objectionHistoryDo);
            }

        } finally {
            if (objectionDao != null) {
                objectionDao.release();
            }
        }

        ObjectionList.Builder objectionList = ObjectionList.newBuilder();

        objectionAndHistories.values().forEach(tup -> {
            ObjectionDo objectionDo = tup.getElement1();
            Objection.Builder objectionBuilder = Objection.newBuilder().setId(objectionDo.getExternalId()).setHasVersion(true).setVersion(objectionDo.getExternalVersion());
            // Image data is sent only when the image changed locally; the marker tells the server
            // whether the image fields are meaningful, and hasImage false with the marker set
            // means the image was removed.
            if (objectionDo.getImageChanged()) {
                objectionBuilder.setImageChangeMarker(true);
                byte[] imageData = objectionDo.getImage();
                if (imageData == null) {
                    objectionBuilder.setHasImage(false);
                } else {
                    objectionBuilder.setHasImage(true).setImage(ByteString.copyFrom(imageData));
                }
            } else {
                objectionBuilder.setImageChangeMarker(false);
            }

            tup.getElement2().forEach(ohs -> {
                // Local histories are sent without id or version, so the server sees each one as
                // new; a null description is sent as an empty string and the status is mapped by
                // enum name.
                ObjectionHistory.Builder historyBuilder = ObjectionHistory.newBuilder().setDate(ohs.getDate().getTime()).setDescription(StringUtil.nullToEmpty(ohs.getDescription())).setHasVersion(false)
                        .setStatus(ObjectionStatus.valueOf(ohs.getStatus().name()));
                String causeValue = ohs.getCauseValue();
                // An absent cause or sub cause is sent with its flag false and no value.
                if (causeValue == null) {
                    historyBuilder.setHasCause(false);
                } else {
                    historyBuilder.setHasCause(true).setCause(causeValue);
                }
                String subCauseValue = ohs.getSubCauseValue();
                if (subCauseValue == null) {
                    historyBuilder.setHasSubCause(false);
                } else {
                    historyBuilder.setHasSubCause(true).setSubCause(subCauseValue);
                }
                objectionBuilder.addObjectionHistories(historyBuilder);
            });
            objectionList.addObjections(objectionBuilder);
        });

        return objectionList.build();
    }

    @Override
    public int getExecutionIntervalInSeconds() {
        // 60 * 30 = 1800 seconds, that is every thirty minutes.
        return 60 * 30;
    }
}
