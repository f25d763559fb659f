/*
 * Adds history tour queries: counting tours in an inclusive day range, and looking up one tour by
 * layer, area shortcut, delivery round and day.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;

import java.util.Date;

public interface HistoryTourDao extends Dao {

    int countHistoryAreaToursForDay(Date pMinDate, Date pMaxDate);

    HistoryAreaTourDo getHistoryAreaTour(String pLayerName, String pAreaShortcut, String pDeliveryRound, Date pTourDate);
}
