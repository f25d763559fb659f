/*
 * Implements the area substitution query on top of AbstractDao's generic fetch, with instances
 * created through the shared newInstance factory.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.AreaSubstitutionRequestDo;

import java.util.List;

public class AreaSubstitutionDaoImpl extends AbstractDao implements AreaSubstitutionDao {

    protected AreaSubstitutionDaoImpl(Context pContext, boolean pReadonly) {
        super(pContext, pReadonly);
    }

    public static AreaSubstitutionDao newInstance(Context pContext, boolean pReadonly) {
        return newInstance(pContext, pReadonly, AreaSubstitutionDaoImpl.class);
    }

    @Override
    public List<AreaSubstitutionRequestDo> getAllAreaSubstitutionRequests() {
        // Orders by date, then shortcut, then delivery round, so the requests of one day stay
        // grouped together.
        return fetchAll(AreaSubstitutionRequestDo.class, new String[]{"date", "shortcut", "delivery_round"});
    }
}
