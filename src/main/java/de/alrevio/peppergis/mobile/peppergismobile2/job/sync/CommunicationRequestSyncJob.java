/*
 * Sends every locally stored communication request to the server in one list message and
 * reconciles the local database with the server's answer. executeImmediate loads five kinds of
 * request, turns each into a list entry with the add*ToMessage methods, and pushes the list. In
 * the result callback, doResponses matches the returned entries to the local requests by position,
 * in the same kind order they were sent. handleUnexistantRequests turns any entries left over into
 * new records. Deletions, saves and the deferred break-time saves then run on a second DAO, and
 * the optional handler receives results, errors and a data-changed signal.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job.sync;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationException;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.CommunicationServerRequestObjectImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.communication.ServerRequestResultHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.CommunicationDaoImpl;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AbstractDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestBreakTimeDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DiseaseCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.EquipmentCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HolidayCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.RemainFetchingCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.Parcel;
import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.HolidayType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.PrimitiveUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;
import de.alrevio.peppergis.mobile.proto.Mobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

/**
 * Synchronisation job whose only work happens in executeImmediate; the private helpers build the
 * outgoing message and apply the server's reply.
 */
public class CommunicationRequestSyncJob extends AbstractSyncJob<SyncJobServerRequestResultHandler> {


    /**
     * Reads under one DAO and releases it before the network call, then opens a fresh DAO inside
     * the result callback for writing, so no DAO is held while waiting for the server.
     */
    @Override
    public void executeImmediate(Context context, SyncJobServerRequestResultHandler handler, boolean useHandler) {

        List<HolidayCommunicationRequestDo> fHolidayRequests;
        List<DiseaseCommunicationRequestDo> fDiseaseRequests;
        List<CorrectionCommunicationRequestDo> fCorrectionRequets;
        List<EquipmentCommunicationRequestDo> fEquimentsRequests;
        List<RemainFetchingCommunicationRequestDo> fRemainFetchingRequests;


        // The fetched collections are copied into ArrayLists whose iteration order must stay fixed
        // from message building to reply matching, because the reply is matched by position. The
        // finally block releases the DAO even when a fetch throws.
        CommunicationDao dao = CommunicationDaoImpl.newInstance(context, true);
        try {
            fHolidayRequests = new ArrayList<>(dao.fetchAllHolidayCommunicationRequests());
            fDiseaseRequests = new ArrayList<>(dao.fetchAllDiseaseCommunicationRequests());
            fCorrectionRequets = new ArrayList<>(dao.fetchAllCorrectionCommunicationRequests());
            fEquimentsRequests = new ArrayList<>(dao.fetchAll(EquipmentCommunicationRequestDo.class));
            fRemainFetchingRequests = new ArrayList<>(dao.fetchAll(RemainFetchingCommunicationRequestDo.class));
            // Break times of each correction request are requested here while the DAO is still
            // open; addCorrectionRequestsToMessage asks for them again later with null instead of
            // a DAO, after this DAO has been released.
            fCorrectionRequets.forEach(ccrd -> {
                ccrd.getCorrectionCommunicationRequestBreakTimes(dao);
            });
        } finally {
            if(dao != null) {
                dao.release();
            }
        }

        // The order of these five calls fixes the order of entries in the message: holiday,
        // disease, correction, equipment, remain fetching. The doResponses calls in the callback
        // consume the reply in exactly this order, so the two sequences must be changed together.
        Mobile.CommunicationRequestList.Builder l = Mobile.CommunicationRequestList.newBuilder();
        addHolidayRequestsToMessage(l, fHolidayRequests);
        addDiseaseRequestsToMessage(context, l, fDiseaseRequests);
        addCorrectionRequestsToMessage(l, fCorrectionRequets);
        addEquipmentRequestsToMessage(l, fEquimentsRequests);
        addRemainFetchingRequestsToMessage(l, fRemainFetchingRequests);

        CommunicationServerRequestObjectImpl communicationServerRequestObject = new CommunicationServerRequestObjectImpl(context, useHandler);
        communicationServerRequestObject.pushAndUpdateRequests(l.build(), new ServerRequestResultHandler() {
            @Override
            public void handleResult(String s) {
                // The handler is optional; every callback forwards only when one was supplied.
                if(handler != null) {
                    handler.handleResult(s);
                }
            }

            @Override
            public void handleResult(byte[] result) {
                boolean modified = false;
                try {
                    // One iterator is shared by all five doResponses calls and by
                    // handleUnexistantRequests. Each doResponses call advances it once per local
                    // request of its kind, and whatever remains afterwards is treated as requests
                    // not yet stored locally.
                    Iterator<Mobile.CommunicationRequest> iterator = Mobile.CommunicationRequestList.parseFrom(result).getRequestsList().iterator();
                    // Changes are only collected here and are written after all matching has
                    // finished, so an exception during matching leaves the database untouched.
                    List<AbstractDo> deleteDos = new LinkedList<>();
                    List<AbstractDo> updateDos = new LinkedList<>();

                    // holiday request
                    doResponses(context, iterator, fHolidayRequests, deleteDos, updateDos, (hcrd, request) -> {
                        // Returns true if any holiday-specific field was overwritten from the
                        // reply, so that doResponses queues the item for saving even when status
                        // and response fields are unchanged.
                        boolean attributeChanged = false;
                        HolidayType holidayType = hcrd.getHolidayType();
                        HolidayType nHolidayType = convert(request.getHolidayCommunicationRequest().getHolidayType());
                        // EqualsBuilder compares null-safely, so a missing local type against a
                        // present reply type counts as a change.
                        if(!(new EqualsBuilder().append(holidayType, nHolidayType).isEquals())) {
                            hcrd.setHolidayType(nHolidayType);
                            attributeChanged = true;
                        }

                        Date date = hcrd.getDate();
                        Date requestDate = new Date(request.getDate());
                        // Dates are compared by calendar day only. For example, a local date on a
                        // given day at 08:00 and a reply date on the same day at 17:00 are treated
                        // as equal and nothing is written.
                        if(!TimeUtil.isSameDay(date, requestDate)) {
                            hcrd.setDate(requestDate);
                            attributeChanged = true;
                        }

                        Date tillDate = hcrd.getTillDate();
                        Date nTillDate = new Date(request.getHolidayCommunicationRequest().getEndDate());
                        if(!TimeUtil.isSameDay(tillDate, nTillDate)) {
                            hcrd.setTillDate(nTillDate);
                            attributeChanged = true;
                        }
                        return attributeChanged;
                    });

                    // disease request
                    doResponses(context, iterator, fDiseaseRequests, deleteDos, updateDos, (dcrd, request) -> {
                        // Same day-based comparison as for holidays, but disease requests have no
                        // type field to reconcile.
                        boolean attributeChanged = false;

                        Date date = dcrd.getDate();
                        Date requestDate = new Date(request.getDate());
                        if(!TimeUtil.isSameDay(date, requestDate)) {
                            dcrd.setDate(requestDate);
                            attributeChanged = true;
                        }

                        Date tillDate = dcrd.getTillDate();
                        Date nTillDate = new Date(request.getDiseaseCommunicationRequest().getEndDate());
                        if(!TimeUtil.isSameDay(tillDate, nTillDate)) {
                            dcrd.setTillDate(nTillDate);
                            attributeChanged = true;
                        }

                        return attributeChanged;
                    });

                    // correction request
                    doResponses(context, iterator, fCorrectionRequets, deleteDos, updateDos, null);

                    // ancillary request
                    doResponses(context, iterator, fEquimentsRequests, deleteDos, updateDos, null);

                    // remain fetching request
                    doResponses(context, iterator, fRemainFetchingRequests, deleteDos, updateDos, null);

                    // create missing items
                    AfterUpdateHandler afterUpdateHandler = handleUnexistantRequests(context, iterator, updateDos);

                    // do update
                    CommunicationDao dao = null;
                    // A new DAO is opened for the writes because the reading DAO was released
                    // before the request was sent.
                    try {
                        dao = CommunicationDaoImpl.newInstance(context, true);

                        // first delete
                        for(AbstractDo delete : deleteDos) {
                            dao.delete(delete);
                        }

                        // then update or insert
                        for(AbstractDo insert : updateDos) {
                            dao.saveOrUpdate(insert);
                        }
                        // Runs after the saves above, so new correction requests are already
                        // persisted when their break times are linked to them and saved.
                        afterUpdateHandler.doAfterUpdate(dao);
                    } finally {
                        if(dao != null) {
                            dao.release();
                        }
                    }
                    // Computed only after parsing and writing succeeded. Newly created records
                    // count as well, because handleUnexistantRequests adds them to updateDos.
                    modified = !updateDos.isEmpty() || !deleteDos.isEmpty();
                } catch (InvalidProtocolBufferException e) {
                    // On a parse failure nothing is written and modified stays false, but the raw
                    // bytes are still passed to the handler below.
                    Logger.error(CommunicationRequestSyncJob.class, e.getMessage(), e);
                }
                if(handler != null) {
                    // The raw reply is always forwarded; onDataChanged follows only when at least
                    // one record was deleted, updated or created.
                    handler.handleResult(result);
                    if(modified) {
                        handler.onDataChanged();
                    }
                }
            }

            @Override
            public void handleCommunicationException(CommunicationException e) {
                if(handler != null) {
                    handler.handleCommunicationException(e);
                }
            }
        });

    }

    /**
     * A request without an external id has not been accepted by the server yet and is sent in
     * full. One with an id is sent as the id alone, and the server's answer for it is merged in
     * doResponses.
     */
    private void addRemainFetchingRequestsToMessage(Mobile.CommunicationRequestList.Builder l, List<RemainFetchingCommunicationRequestDo> remainFetchingRequests) {
        for(RemainFetchingCommunicationRequestDo rfcrd : remainFetchingRequests) {
            Mobile.CommunicationRequest.Builder b = Mobile.CommunicationRequest.newBuilder();
            Mobile.RemainFetchingCommunicationRequest.Builder b2 = Mobile.RemainFetchingCommunicationRequest.newBuilder();
            String externalId = rfcrd.getExternalId();
            if(externalId == null) {
                b.setDate(rfcrd.getDate().getTime());
                b.setRequestDate(rfcrd.getRequestDate().getTime());
                // nullToEmpty is needed because protobuf string setters throw NullPointerException
                // on null.
                b.setComment(StringUtil.nullToEmpty(rfcrd.getComment()));
                b.setStatus(CommunicationUtil.convertCommunicationRequestStatus(rfcrd.getStatus()));
                b2.setArea(StringUtil.nullToEmpty(rfcrd.getArea()));
                b2.setLayer(StringUtil.nullToEmpty(rfcrd.getLayer()));
                b2.setAmountText(StringUtil.nullToEmpty(rfcrd.getAmountText()));
            } else {
                b.setId(externalId);
            }
            // The sub-message is attached in both branches, and it stays empty in the id-only
            // case.
            b.setRemainFetchingCommunicationRequest(b2);
            l.addRequests(b.build());
        }
    }

    private void addEquipmentRequestsToMessage(Mobile.CommunicationRequestList.Builder l, List<EquipmentCommunicationRequestDo> equipmentRequests) {
        for(EquipmentCommunicationRequestDo ecrd : equipmentRequests) {
            Mobile.CommunicationRequest.Builder b = Mobile.CommunicationRequest.newBuilder();
            Mobile.AncillaryCommunicationRequest.Builder b2 = Mobile.AncillaryCommunicationRequest.newBuilder();
            String externalId = ecrd.getExternalId();
            if(externalId == null) {
                b.setDate(ecrd.getDate().getTime());
                b.setRequestDate(ecrd.getRequestDate().getTime());
                b.setComment(StringUtil.nullToEmpty(ecrd.getComment()));
                b.setStatus(CommunicationUtil.convertCommunicationRequestStatus(ecrd.getStatus()));
                // Missing amount and pickup values are sent as 0 and false because protobuf
                // primitive fields cannot hold null.
                b2.setAncillaryId(ecrd.getLoanObjectId());
                b2.setAmount(PrimitiveUtil.nullToZero(ecrd.getAmount()));
                b2.setPickup(PrimitiveUtil.nullToFalse(ecrd.getPickup()));
            } else {
                b.setId(externalId);
            }
            b.setAncillaryCommunicationRequest(b2);
            l.addRequests(b.build());
        }
    }

    private Mobile.Parcel createParcel(Parcel parcel) {
        return Mobile.Parcel.newBuilder()
                .setCity(parcel.getCity())
                .setCountry(parcel.getCountry())
                .setDistrict(parcel.getDistrict())
                .setHousenumber(parcel.getHouseNumber())
                .setHousenumberExtension(parcel.getHouseNumberExtension())
                .setId(parcel.getExternalId())
                .setLat(parcel.getLat())
                .setLon(parcel.getLon())
                .setStreet(parcel.getStreet())
                .build();
    }

    /**
     * Builds a new local record for every reply entry left after the positional matching and adds
     * it to updateDos. Break times of new correction requests cannot be saved yet, so their saving
     * is returned as a deferred step.
     */
    private AfterUpdateHandler handleUnexistantRequests(Context context, Iterator<Mobile.CommunicationRequest> iterator, List<AbstractDo> updateDos) {
        InternalStorageHandler internalStorageHandler = new InternalStorageHandler(context);

        // Pairs each new correction request with its break times; the break times are created
        // without a parent and linked only in doAfterUpdate.
        List<Tupel<CorrectionCommunicationRequestDo, List<CorrectionCommunicationRequestBreakTimeDo>>> filler = new LinkedList<>();
        // Consumes the iterator to its end; if the reply held exactly as many entries as were
        // sent, the loop body never runs and the returned handler does nothing.
        while(iterator.hasNext()) {
            Mobile.CommunicationRequest request = iterator.next();
            Date usualDate = new Date(request.getDate());
            String usualComment = request.getComment();
            CommunicationRequestStatus status = CommunicationUtil.convertCommunicationRequestStatus(request.getStatus());
            Date usualRequestDate = new Date(request.getRequestDate());
            String id = request.getId();
            Date responseDate = null;
            String responseUserName = null;
            String responseUserComment = null;
            // Without a response sub-message the three response fields stay null in the new
            // record.
            if(request.hasResponse()) {
                Mobile.CommunicationRequestResponse response = request.getResponse();
                responseDate = new Date(response.getResponseDate());
                responseUserName = response.getResponseUserName();
                responseUserComment = response.getResponseComment();
            }


            AbstractCommunicationRequestDo r;
            if(request.hasHolidayCommunicationRequest()) {
                Mobile.HolidayCommunicationRequest hcr = request.getHolidayCommunicationRequest();
                Date endDate = new Date(hcr.getEndDate());
                Mobile.HolidayCommunicationRequest.HolidayType t = hcr.getHolidayType();
                r = new HolidayCommunicationRequestDo(internalStorageHandler, usualDate, usualComment, status, usualRequestDate, id, responseDate, responseUserName, responseUserComment, true, endDate, convert(t));
            } else if(request.hasDiseaseCommunicationRequest()) {
                Mobile.DiseaseCommunicationRequest dcr = request.getDiseaseCommunicationRequest();
                Date endDate = new Date(dcr.getEndDate());
                ByteString bytes = dcr.getDisabilityCertification();
                byte[] dCert = bytes == null ? null : bytes.toByteArray();
                r = new DiseaseCommunicationRequestDo(internalStorageHandler, usualDate, usualComment, status, usualRequestDate, id, responseDate, responseUserName, responseUserComment, true, endDate, dCert);
            } else if(request.hasCorrectionCommunicationRequest()) {
                Mobile.CorrectionCommunicationRequest ccr = request.getCorrectionCommunicationRequest();
                Integer fromTime = ccr.getFromTime();
                Integer tillTime = ccr.getTillTime();
                Long tourId = null;
                String tourName = null;
                String layer = null;
                String area = null;
                String deliveryRound = null;
                // A tour takes precedence over a history area tour; if neither flag is set, all
                // five location fields remain null.
                if(ccr.getHasTour()) {
                    tourId = ccr.getTourId();
                    tourName = ccr.getTourName();
                } else if(ccr.getHasHistoryAreaTour()) {
                    layer = ccr.getLayer();
                    area = ccr.getArea();
                    deliveryRound = ccr.getDeliveryRound();
                }
                r = new CorrectionCommunicationRequestDo(internalStorageHandler, usualDate, usualComment, status, usualRequestDate, id, responseDate, responseUserName, responseUserComment, true, fromTime, tillTime, tourId, tourName, area, layer, deliveryRound);
                // Each break time gets a null parent here; doAfterUpdate sets the parent before
                // saving.
                final List<CorrectionCommunicationRequestBreakTimeDo> filler2 = new ArrayList<>(ccr.getBreakTimesCount());
                ccr.getBreakTimesList().forEach(bt -> {
                    Integer bFromTime = bt.getFromTime();
                    Integer bTillTime = bt.getTillTime();
                    filler2.add(new CorrectionCommunicationRequestBreakTimeDo(bFromTime, bTillTime, null));
                });
                filler.add(new Tupel<>((CorrectionCommunicationRequestDo) r, filler2));
            } else if(request.hasAncillaryCommunicationRequest()) {
                Mobile.AncillaryCommunicationRequest acr = request.getAncillaryCommunicationRequest();
                long objectId = acr.getAncillaryId();
                int amount = acr.getAmount();
                boolean pickup = acr.getPickup();
                r = new EquipmentCommunicationRequestDo(internalStorageHandler, usualDate, usualComment, status, usualRequestDate, id, responseDate, responseUserName, responseUserComment, true, objectId, amount, pickup);
            } else if(request.hasRemainFetchingCommunicationRequest()) {
                Mobile.RemainFetchingCommunicationRequest rfc = request.getRemainFetchingCommunicationRequest();
                String area = rfc.getArea();
                String layer = rfc.getLayer();
                String amountText = rfc.getAmountText();
                r = new RemainFetchingCommunicationRequestDo(internalStorageHandler, usualDate, usualComment, status, usualRequestDate, id, responseDate, responseUserName, responseUserComment, true, area, layer, amountText);
            } else {
                // An entry carrying none of the five known kinds throws. Because writes happen
                // only after matching, no record is changed, and the exception is not caught by
                // the callback's InvalidProtocolBufferException handler.
                throw new RuntimeException();
            }
            updateDos.add(r);
        }
        // The returned handler keeps the filler list and must be called with an open DAO after the
        // parents have been saved.
        return new AfterUpdateHandler() {
            @Override
            public void doAfterUpdate(Dao dao) {
                filler.forEach(tupel -> {
                    CorrectionCommunicationRequestDo ccrd = tupel.getElement1();
                    List<CorrectionCommunicationRequestBreakTimeDo> bts = tupel.getElement2();
                    bts.forEach(ccrbtd -> {
                        // The parent is set before saving so each stored break time refers to its
                        // correction request.
                        ccrbtd.setCorrectionCommunicationRequest(ccrd);
                        dao.saveOrUpdate(ccrbtd);
                    });
                });
            }
        };
    }


    private HolidayType convert(Mobile.HolidayCommunicationRequest.HolidayType t) {
        // Maps by constant name, so HolidayType.valueOf throws IllegalArgumentException if the
        // local enum has no constant with the reply's name.
        return t == null ? null : HolidayType.valueOf(t.name());
    }

    private Parcel createParcel(Mobile.Parcel parcel) {
        return parcel == null ? new Parcel() :
                new Parcel(parcel.getCountry(),
                        parcel.getPostcode(),
                        parcel.getCity(),
                        parcel.getDistrict(),
                        parcel.getStreet(),
                        parcel.getHousenumber(),
                        parcel.getHousenumberExtension(),
                        parcel.getLat(),
                        parcel.getLon(),
                        parcel.getId());
    }

    /**
     * For each local item, takes the next reply entry and decides among delete, update or no
     * action. The optional additional function merges kind-specific fields and reports whether it
     * changed anything.
     */
    private <T extends AbstractCommunicationRequestDo> void doResponses(Context context, Iterator<Mobile.CommunicationRequest> iterator, List<T> from, List<AbstractDo> deleteDos, List<AbstractDo> updateDos, BiFunction<T, Mobile.CommunicationRequest, Boolean> additional) {
        Iterator<T> it = from.iterator();
        InternalStorageHandler internalStorageHandler = new InternalStorageHandler(context);
        while(it.hasNext()) {
            T item = it.next();
            // If the reply has fewer entries than there are local items, next throws
            // NoSuchElementException and the callback ends before any writes.
            Mobile.CommunicationRequest request = iterator.next();
            String id = request.getId();

            boolean changed = false;
            // A blank id in the reply marks the local item for deletion. For example, with local
            // holidays [A without id, B with id "x1"] and reply ids ["x9", ""], A gets "x9" and is
            // saved, and B is deleted.
            if(!StringUtil.isBlank(id)) {
                String eid = item.getExternalId();
                // The first reply for a new request supplies its external id, which alone makes
                // the item worth saving.
                if(eid == null) {
                    item.setExternalId(id);
                    changed = true;
                } else {
                    // An item that already has an id must get the same id back. Any other id
                    // aborts the whole callback with an exception before any database write.
                    if(!(new EqualsBuilder().append(eid, id).isEquals())) {
                        Logger.error(CommunicationRequestSyncJob.class, "Should not happen");
                        throw new RuntimeException();
                    }
                }
                CommunicationRequestStatus status = CommunicationUtil.convertCommunicationRequestStatus(request.getStatus());
                Date responseDate = null;
                String responseUserName = null;
                String responseUserComment = null;
                if(request.hasResponse()) {
                    Mobile.CommunicationRequestResponse response = request.getResponse();
                    responseDate = new Date(response.getResponseDate());
                    responseUserName = response.getResponseUserName();
                    responseUserComment = response.getResponseComment();
                }
                String responseComment = item.getResponseComment();
                // EqualsBuilder compares null-safely, so a reply that drops its response (all
                // null) against a stored response counts as a change and clears the stored values.
                if(!(new EqualsBuilder()
                        .append(status, item.getStatus())
                        .append(responseDate, item.getResponseDate())
                        .append(responseUserName, item.getResponseUserName())
                        .append(responseUserComment, responseComment)
                        .isEquals())) {

                    item.setStatus(status);
                    item.setResponseDate(responseDate);
                    item.setResponseUserName(responseUserName);
                    item.setResponseComment(responseUserComment);
                    changed = true;
                }


                if(additional != null) {
                    // The non-short-circuit | makes additional run even when changed is already
                    // true, so its setters are always applied; with || they would be skipped.
                    changed = changed | additional.apply(item, request);
                }

                // fill updates
                if(changed) {
                    // Unchanged items are not re-saved.
                    updateDos.add(item);
                }
            } else {
                deleteDos.add(item);
            }
        }
    }


    /**
     * Builds entries like the other add methods; only new correction requests carry times,
     * location and break times.
     */
    private void addCorrectionRequestsToMessage(Mobile.CommunicationRequestList.Builder l, List<CorrectionCommunicationRequestDo> correctionRequests) {
        for(CorrectionCommunicationRequestDo ccrd : correctionRequests) {
            Mobile.CommunicationRequest.Builder b = Mobile.CommunicationRequest.newBuilder();
            Mobile.CorrectionCommunicationRequest.Builder b2 = Mobile.CorrectionCommunicationRequest.newBuilder();
            String externalId = ccrd.getExternalId();
            if(externalId == null) {
                b.setDate(ccrd.getDate().getTime());
                b.setRequestDate(ccrd.getRequestDate().getTime());
                b.setComment(StringUtil.nullToEmpty(ccrd.getComment()));
                b.setStatus(CommunicationUtil.convertCommunicationRequestStatus(ccrd.getStatus()));
                b2.setFromTime(ccrd.getFromTime());
                b2.setTillTime(ccrd.getTillTime());
                Long tourId = ccrd.getTourId();
                String tourName = ccrd.getTourName();
                String layer = ccrd.getLayer();
                String area = ccrd.getArea();
                String deliveryRound = ccrd.getDeliveryRound();
                // A history area tour is sent only when layer, area and delivery round are all
                // non-null. For example, tourId null, layer "L", area "A" and deliveryRound null
                // sends both flags as false and no location fields.
                boolean hasHistoryAreaTour = layer != null && area != null && deliveryRound != null;
                boolean hasTour = tourId != null;
                // A tour id wins even when history area fields are also filled; in that case the
                // history fields are not sent.
                if(hasTour) {
                    b2
                            .setHasTour(true)
                            .setTourId(tourId)
                            .setTourName(StringUtil.nullToEmpty(tourName))
                            .setHasHistoryAreaTour(false);
                } else {
                    if(hasHistoryAreaTour) {
                        b2
                                .setHasHistoryAreaTour(true)
                                .setLayer(layer)
                                .setArea(area)
                                .setDeliveryRound(deliveryRound)
                                .setHasTour(false);
                    } else {
                        b2
                                .setHasTour(false)
                                .setHasHistoryAreaTour(false);
                    }
                }
                // Called with null instead of a DAO, after the DAO from executeImmediate has been
                // released.
                ccrd.getCorrectionCommunicationRequestBreakTimes(null).forEach(
                        breakTime -> {
                            b2.addBreakTimes(
                                    Mobile.CorrectionCommunicationRequestBreakTime.newBuilder()
                                            .setFromTime(breakTime.getFromTime())
                                            .setTillTime(breakTime.getTillTime())
                            );
                        }
                );
            } else {
                b.setId(externalId);
            }
            b.setCorrectionCommunicationRequest(b2);
            l.addRequests(b.build());
        }
    }


    /**
     * The certificate bytes are sent only for new requests, together with the end date taken from
     * the till date.
     */
    private void addDiseaseRequestsToMessage(Context context, Mobile.CommunicationRequestList.Builder l, List<DiseaseCommunicationRequestDo> diseaseRequests) {
        InternalStorageHandler internalStorageHandler = new InternalStorageHandler(context);
        for(DiseaseCommunicationRequestDo dcrd : diseaseRequests) {
            Mobile.CommunicationRequest.Builder b = Mobile.CommunicationRequest.newBuilder();
            Mobile.DiseaseCommunicationRequest.Builder b2 = Mobile.DiseaseCommunicationRequest.newBuilder();
            String externalId = dcrd.getExternalId();
            if(externalId == null) {
                b.setDate(dcrd.getDate().getTime());
                b.setRequestDate(dcrd.getRequestDate().getTime());
                b.setComment(StringUtil.nullToEmpty(dcrd.getComment()));
                b.setStatus(CommunicationUtil.convertCommunicationRequestStatus(dcrd.getStatus()));
                b2.setEndDate(dcrd.getTillDate().getTime());
                byte[] disabilityCertification = dcrd.getDisabilityCertification();
                // A missing certificate leaves the protobuf field at its default instead of
                // setting it.
                if(disabilityCertification != null) {
                    b2.setDisabilityCertification(ByteString.copyFrom(disabilityCertification));
                }
            } else {
                b.setId(externalId);
            }
            b.setDiseaseCommunicationRequest(b2);
            l.addRequests(b.build());
        }
    }

    /**
     * New holiday requests carry end date and type; ones already known to the server are sent as
     * id only.
     */
    private void addHolidayRequestsToMessage(Mobile.CommunicationRequestList.Builder l, List<HolidayCommunicationRequestDo> holidayRequests) {
        for(HolidayCommunicationRequestDo hcrd : holidayRequests) {
            Mobile.CommunicationRequest.Builder b = Mobile.CommunicationRequest.newBuilder();
            Mobile.HolidayCommunicationRequest.Builder b2 = Mobile.HolidayCommunicationRequest.newBuilder();
            String externalId = hcrd.getExternalId();
            if(externalId == null) {
                b.setDate(hcrd.getDate().getTime());
                b.setRequestDate(hcrd.getRequestDate().getTime());
                b.setComment(StringUtil.nullToEmpty(hcrd.getComment()));
                b.setStatus(CommunicationUtil.convertCommunicationRequestStatus(hcrd.getStatus()));
                b2.setEndDate(hcrd.getTillDate().getTime());
                HolidayType holidayType = hcrd.getHolidayType();
                if(holidayType != null) {
                    // Converted by constant name, so the protobuf enum must contain a constant
                    // with the same name or valueOf throws IllegalArgumentException.
                    b2.setHolidayType(Mobile.HolidayCommunicationRequest.HolidayType.valueOf(holidayType.name()));
                }
            } else {
                b.setId(externalId);
            }
            b.setHolidayCommunicationRequest(b2);
            l.addRequests(b.build());
        }
    }


    /**
     * Deferred write step that handleUnexistantRequests returns and executeImmediate runs on its
     * open DAO after the main deletes and saves.
     */
    private interface AfterUpdateHandler {
        void doAfterUpdate(Dao dao);
    }
}
