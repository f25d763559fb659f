/*
 * Answers the objection queries. The untransmitted lookups use a single boolean clause each, while
 * the open count walks all histories in memory and loads each referenced objection.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.ObjectionHistoryDo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObjectionDaoImpl extends AbstractDao implements ObjectionDao {

    protected ObjectionDaoImpl(Context pContext, boolean pReadonly) {
        super(pContext, pReadonly);
    }

    public static ObjectionDao newInstance(Context pContext, boolean pReadonly) {
        return newInstance(pContext, pReadonly, ObjectionDaoImpl.class);
    }

    @Override
    public Collection<ObjectionHistoryDo> fetchUntransmittedObjectionHistories() {
        return query(ObjectionHistoryDo.class, new String[]{isFalse("transmitted")});
    }

    @Override
    public int countOpenObjections() {
        // newest history entry first, so only the latest status of each objection is counted
        List<ObjectionHistoryDo> lHistories = fetchAll(ObjectionHistoryDo.class, new String[]{"date DESC"});
        Set<Long> lObjectionIds = new HashSet<>();
        int lOpenCount = 0;
        for (ObjectionHistoryDo lHistory : lHistories) {
            Long lObjectionId = lHistory.getObjectionId();
            if (lObjectionId != null) {
                ObjectionDo lObjection = get(ObjectionDo.class, lObjectionId);
                // The id set keeps only the newest history of each objection. Histories whose
                // objection row no longer exists are skipped without marking the id.
                if (lObjection!=null && !lObjectionIds.contains(lObjectionId)) {
                    // Only CLARIFICATION_DELIVERER counts as open. If an objection's newest entry
                    // has another status, an older CLARIFICATION_DELIVERER entry is ignored, which
                    // gives 0 for that objection.
                    switch (lHistory.getStatus()) {
                        case CLARIFICATION_DELIVERER:
                            ++lOpenCount;
                            break;
                        default:
                            break;
                    }
                    lObjectionIds.add(lObjectionId);
                }
            }
        }
        return lOpenCount;
    }

    @Override
    public Collection<ObjectionDo> fetchUntransmittedObjections() {
        // Unlike the history query, objections are selected by image_changed being true rather
        // than by a transmitted flag.
        return query(ObjectionDo.class, new String[] {isTrue("image_changed")});
    }
}
