package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.FormDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.TourDo;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Data access object for {@link TourDo} and {@link FormDo}
 */
public interface TourDao extends Dao {

    /**
     * @return Number of tours, which are within the given range inclusive
     */
    int countToursForDay(Date start, Date end);

    /**
     * @return The tours of the given day, sorted by name.
     */
    List<TourDo> fetchToursForDay(Date date);

    /**
     * @return All tours, which are within the given range inclusive, sorted by name
     */
    List<TourDo> fetchToursFromTill(Date start, Date end);

    /**
     * @return All forms.
     */
    Collection<FormDo> fetchAllForms();

    /**
     * @return All tours.
     */
    Collection<TourDo> fetchAllTours();

    /**
     * @return The form with ExternalId {@code externalId}.
     */
    FormDo getFormByExternalId(Long externalId);

    /**
     * @return tour with external Id.
     */
    TourDo getTourByExternalId(long externalId);
}
