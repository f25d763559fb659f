/*
 * Reads tours and forms, selecting tours by day range through getTourDayClauses, which turns two
 * dates into an inclusive range of whole days on the date column. fetchToursForDay queries one day
 * in date order, groups the tours by day in first-seen order and sorts each group by name.
 * fetchToursFromTill and countToursForDay use the same clauses, so for equal arguments the count
 * matches the list size.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import android.content.Context;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.FormDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;
import de.alrevio.peppergis.mobile.peppergismobile2.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tripel;

/**
 * Default implementation for {@link TourDao}
 */
public class TourDaoImpl extends AbstractDao implements TourDao {
    protected TourDaoImpl(Context context, boolean readonly) {
        super(context, readonly);
    }

    public static TourDao newInstance(Context context, boolean readonly) {
        return newInstance(context, readonly, TourDaoImpl.class);
    }

    @Override
    public int countToursForDay(Date start, Date end) {
        return count(TourDo.class, getTourDayClauses(start, end));
    }

    @Override
    public List<TourDo> fetchToursForDay(Date date) {
        final List<TourDo> tours = query(TourDo.class, getTourDayClauses(date, date), new String[] {"date"});
        final List<TourDo> unitedTours = new ArrayList<>(tours);
        // A LinkedHashMap keeps the groups in the order of their first tour, which is the date
        // order from the query.
        Map<Tripel<Integer, Integer, Integer>, List<TourDo>> map = new LinkedHashMap<>();
        for(TourDo tour : unitedTours) {
            final Tripel<Integer, Integer, Integer> dayTripel = TimeUtil.getDayTripel(tour.getDate());
            List<TourDo> dayMatchingTours = map.get(dayTripel);
            if(dayMatchingTours == null) {
                dayMatchingTours = new LinkedList<>();
                map.put(dayTripel, dayMatchingTours);
            }
            dayMatchingTours.add(tour);
        }
        // Alphabetical order for tours with the same day
        final int size = unitedTours.size();
        final List<TourDo> sortedTours = new ArrayList<>(size);
        map.values().forEach(tourList -> {
            Collections.sort(tourList, new Comparator<TourDo>() {
                @Override
                public int compare(TourDo o1, TourDo o2) {
                    // A null name compares as an empty string, so unnamed tours sort first within
                    // their day.
                    return StringUtil.nullToEmpty(o1.getName()).compareTo(StringUtil.nullToEmpty(o2.getName()));
                }
            });
            sortedTours.addAll(tourList);
        });
        return sortedTours;
    }

    @Override
    public List<TourDo> fetchToursFromTill(Date start, Date end) {
        // Ordering here is by name only, so tours of different days interleave instead of being
        // grouped by day.
        return query(TourDo.class, getTourDayClauses(start, end), new String[] {"name"});
    }

    @Override
    public Collection<FormDo> fetchAllForms() {
        return query(FormDo.class);
    }

    @Override
    public Collection<TourDo> fetchAllTours() {
        return query(TourDo.class);
    }

    @Override
    public FormDo getFormByExternalId(Long externalId) {
        return uniqueResult(FormDo.class, new String[] {"external_id = " + externalId});
    }

    @Override
    public TourDo getTourByExternalId(long externalId) {
        return uniqueResult(TourDo.class, new String[] {"external_id = " + externalId});
    }

    /** Clauses of query where the {@code date} field is between inclusive start day and inclusive end day. */
    private String[] getTourDayClauses(Date startDate, Date endDate) {
        // The start is normalized as given, while the end is moved one day forward before
        // normalizing. This makes the second clause exclusive at the following day, so equal dates
        // cover one whole day.
        long startClause = TimeUtil.normalize(startDate).getTime();
        long endClause = TimeUtil.normalize(TimeUtil.add(endDate, Calendar.DAY_OF_YEAR, 1)).getTime();
        // In case Date is null the comparison should always return false
        return new String[] {"date >= " + startClause, "date < " + endClause};
    }

}
