/*
 * Declares the queries for communication data: holiday, disease and correction requests, messages,
 * tour correction objects and loan objects, all layered on the generic Dao operations.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CommunicationMessageDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.CorrectionCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.DiseaseCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourCorrectionObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HolidayCommunicationRequestDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.LoanObjectDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourCorrectionObjectDo;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface CommunicationDao extends Dao {

    Collection<HolidayCommunicationRequestDo> fetchAllHolidayCommunicationRequests();

    Collection<DiseaseCommunicationRequestDo> fetchAllDiseaseCommunicationRequests();

    Collection<CorrectionCommunicationRequestDo> fetchAllCorrectionCommunicationRequests();

    List<CommunicationMessageDo> fetchAllMessages();

    /**
     * Returns a count rather than rows, so a caller can show the number of open messages without
     * loading them.
     */
    int countOpenMessages();

    Collection<TourCorrectionObjectDo> fetchAllTourCorrectionObjects();

    Collection<HistoryAreaTourCorrectionObjectDo> fetchAllHistoryAreaTourCorrectionObjects();

    /**
     * Takes any instant of the wanted day; the implementation derives the day's bounds itself.
     */
    List<TourCorrectionObjectDo> fetchTourCorrectionObjectsForDay(Date pDate);

    List<HistoryAreaTourCorrectionObjectDo> fetchHistoryTourCorrectionObjectsForDay(Date pDate);

    /**
     * Yields a single object, or null when no row has that external id.
     */
    LoanObjectDo getLoanObjectByExternalId(Long pExternalId);
}
