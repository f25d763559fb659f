/*
 * Adds one query to the generic DAO: reading every stored area substitution request.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaSubstitutionRequestDo;

import java.util.List;

public interface AreaSubstitutionDao extends Dao {

    List<AreaSubstitutionRequestDo> getAllAreaSubstitutionRequests();

}
