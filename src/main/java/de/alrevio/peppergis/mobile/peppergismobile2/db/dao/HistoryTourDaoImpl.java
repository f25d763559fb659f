/*
 * Queries history area tours by turning dates into epoch-millisecond bounds and string arguments
 * into escaped SQL literals. The resulting clause lists go to AbstractDao's count and uniqueResult
 * helpers.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import android.content.Context;
import android.database.DatabaseUtils;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.HistoryAreaTourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;

import java.util.Calendar;
import java.util.Date;

public class HistoryTourDaoImpl extends AbstractDao implements HistoryTourDao {

    protected HistoryTourDaoImpl(Context pContext, boolean pReadonly) {
        super(pContext, pReadonly);
    }

    public static HistoryTourDao newInstance(Context pContext, boolean pReadonly) {
        return newInstance(pContext, pReadonly, HistoryTourDaoImpl.class);
    }

    @Override
    public int countHistoryAreaToursForDay(Date pMinDate, Date pMaxDate) {
        return count(HistoryAreaTourDo.class, getHistoryAreaTourDayClauses(pMinDate, pMaxDate));
    }

    @Override
    public HistoryAreaTourDo getHistoryAreaTour(String pLayerName, String pAreaShortcut, String pDeliveryRound, Date pTourDate) {
        long tourDateMin = TimeUtil.normalize(pTourDate).getTime();
        long tourDateMax = TimeUtil.normalize(TimeUtil.add(pTourDate, Calendar.DAY_OF_YEAR, 1)).getTime();
        // sqlEscapeString wraps each value in single quotes and doubles any quote inside it, so
        // a'b becomes 'a''b'. The two date bounds cover the tour's single day.
        return uniqueResult(HistoryAreaTourDo.class, new String[]{
                "layer_name = " + DatabaseUtils.sqlEscapeString(pLayerName),
                "shortcut = " + DatabaseUtils.sqlEscapeString(pAreaShortcut),
                "delivery_round = " + DatabaseUtils.sqlEscapeString(pDeliveryRound),
                "date >= " + tourDateMin,
                "date < " + tourDateMax,
        });
    }

    private String[] getHistoryAreaTourDayClauses(Date pMinDate, Date pMaxDate) {
        long lMinDateMin = TimeUtil.normalize(pMinDate).getTime();
        // The upper bound is the day after pMaxDate and is exclusive, so the range covers every
        // day from pMinDate to pMaxDate inclusive. Passing the same date twice covers exactly one
        // day.
        long lMaxDateMax = TimeUtil.normalize(TimeUtil.add(pMaxDate, Calendar.DAY_OF_YEAR, 1)).getTime();
        return new String[]{
                "date >= " + lMinDateMin,
                "date < " + lMaxDateMax
        };
    }
}
