/*
 * Answers the communication queries by passing entity classes, SQL where-clauses and order-by
 * columns to AbstractDao's query and count helpers. Request and message lists are sorted by their
 * date columns. The per-day correction queries build a half-open date range from one input
 * instant, and the loan lookup reduces a query to its first row.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DiseaseCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HolidayCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.LoanObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationMessageStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class CommunicationDaoImpl extends AbstractDao implements CommunicationDao {

    protected CommunicationDaoImpl(Context pContext, boolean pReadonly) {
        super(pContext, pReadonly);
    }

    public static CommunicationDao newInstance(Context pContext, boolean pReadonly) {
        return AbstractDao.newInstance(pContext, pReadonly, CommunicationDaoImpl.class);
    }

    @Override
    public List<HolidayCommunicationRequestDo> fetchAllHolidayCommunicationRequests() {
        // Narrows the declared Collection to a List, which keeps the request_date order from the
        // query.
        return query(HolidayCommunicationRequestDo.class, null, new String[]{"request_date"});
    }

    @Override
    public Collection<DiseaseCommunicationRequestDo> fetchAllDiseaseCommunicationRequests() {
        return query(DiseaseCommunicationRequestDo.class, null, new String[]{"request_date"});
    }

    @Override
    public Collection<CorrectionCommunicationRequestDo> fetchAllCorrectionCommunicationRequests() {
        return query(CorrectionCommunicationRequestDo.class, null, new String[]{"request_date"});
    }

    @Override
    public List<CommunicationMessageDo> fetchAllMessages() {
        return query(CommunicationMessageDo.class, null, new String[]{"date"});
    }

    @Override
    public int countOpenMessages() {
        // The clause embeds the enum constant's string form in single quotes, so only rows whose
        // status text equals it exactly are counted.
        return count(CommunicationMessageDo.class, new String[]{"status = '" + CommunicationMessageStatus.OPEN + "'"});
    }

    @Override
    public Collection<TourCorrectionObjectDo> fetchAllTourCorrectionObjects() {
        // No clauses or ordering are given, so the order is whatever the query helper yields.
        return query(TourCorrectionObjectDo.class);
    }

    @Override
    public Collection<HistoryAreaTourCorrectionObjectDo> fetchAllHistoryAreaTourCorrectionObjects() {
        return query(HistoryAreaTourCorrectionObjectDo.class);
    }

    @Override
    public List<TourCorrectionObjectDo> fetchTourCorrectionObjectsForDay(Date pDate) {
        final Date lDayStart = TimeUtil.normalize(pDate);
        // The upper bound is the normalized form of the same instant one calendar day later.
        // Because the range is >= start and < end, a value equal to the end falls into the next
        // day's range, not into both.
        final Date lDayEnd = TimeUtil.normalize(TimeUtil.add(pDate, Calendar.DAY_OF_YEAR, 1));
        return query(TourCorrectionObjectDo.class, new String[]{
                "date >= " + dateToParameter(lDayStart),
                "date < " + dateToParameter(lDayEnd)
        }, new String[]{"tour_name", "tour_id"});
    }

    @Override
    public List<HistoryAreaTourCorrectionObjectDo> fetchHistoryTourCorrectionObjectsForDay(Date pDate) {
        final Date lDayStart = TimeUtil.normalize(pDate);
        final Date lDayEnd = TimeUtil.normalize(TimeUtil.add(pDate, Calendar.DAY_OF_YEAR, 1));
        // Uses the same day range as above, but orders by layer, area, then delivery round instead
        // of tour name and id.
        return query(HistoryAreaTourCorrectionObjectDo.class, new String[]{
                "date >= " + dateToParameter(lDayStart),
                "date < " + dateToParameter(lDayEnd)
        }, new String[]{"layer", "area", "delivery_round"});
    }

    @Override
    public LoanObjectDo getLoanObjectByExternalId(Long pExternalId) {
        Collection<LoanObjectDo> lLoanObjects = query(LoanObjectDo.class, new String[]{"external_id = " + pExternalId});
        // When several rows share the external id, only the first one the query yields is
        // returned; no match yields null.
        return lLoanObjects.isEmpty() ? null : lLoanObjects.iterator().next();
    }

}
