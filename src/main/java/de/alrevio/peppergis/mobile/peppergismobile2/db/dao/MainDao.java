/*
 * Adds the two single-row lookups: the stored user and the terms and conditions.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TermsAndConditionsDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;

public interface MainDao extends Dao {

    UserDo getUserDo();

    TermsAndConditionsDo getTermsAndConditions();

}
