/*
 * Reads the user and the terms and conditions through AbstractDao's generic query helpers.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TermsAndConditionsDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.UserDo;

import java.util.List;

public class MainDaoImpl extends AbstractDao implements MainDao {

    protected MainDaoImpl(Context pContext, boolean pReadonly) {
        super(pContext, pReadonly);
    }

    @Override
    public UserDo getUserDo() {
        List<UserDo> lUserDos = query(UserDo.class, null);
        // Takes the first user row, or null for an empty table, whereas the terms lookup below
        // relies on uniqueResult.
        return lUserDos.isEmpty() ? null : lUserDos.iterator().next();
    }

    @Override
    public TermsAndConditionsDo getTermsAndConditions() {
        return uniqueResult(TermsAndConditionsDo.class, null);
    }

    /**
     * Factory used in place of the protected constructor.
     */
    public static MainDao newInstance(Context pContext, boolean pReadonly) {
        return newInstance(pContext, pReadonly, MainDaoImpl.class);
    }
}
