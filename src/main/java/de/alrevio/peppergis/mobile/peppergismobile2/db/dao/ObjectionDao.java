/*
 * Adds objection queries: the objections and history entries still to be transmitted, and a count
 * of open objections.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionHistoryDo;

import java.util.Collection;

public interface ObjectionDao extends Dao {

    Collection<ObjectionHistoryDo> fetchUntransmittedObjectionHistories();

    int countOpenObjections();

    Collection<ObjectionDo> fetchUntransmittedObjections();
}
