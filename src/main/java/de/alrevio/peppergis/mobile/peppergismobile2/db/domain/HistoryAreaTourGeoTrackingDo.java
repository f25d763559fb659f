/*
 * Adds a link to a history area tour on top of the geo tracking point kept by
 * AbstractGeoTrackingDo. The static block extends the inherited column and type stubs by one
 * INTEGER column. The value constructor and the setter keep the tour object and its id together.
 * The cursor constructor knows only the id, and getHistoryAreaTour loads the object through a Dao
 * when first asked.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GeoTrackingType;

import java.util.Date;

public class HistoryAreaTourGeoTrackingDo extends AbstractGeoTrackingDo 
{
	public static final String TABLENAME = "history_area_tour_geo_trackings";
	
	public static final String COL_HISTORY_AREA_TOUR = "history_area_tour";
	
	public static final String[] COLUMNS;
	
	public static final String[] TYPES;
	
	static {
		// Copies the inherited stub and appends the new column at the last index. For example, a
		// stub of length n yields n+1 entries with history_area_tour at index n, and TYPES gets
		// INTEGER at the same index.
		COLUMNS = new String[COLUMNS_STUB.length + 1];
		System.arraycopy(COLUMNS_STUB, 0, COLUMNS, 0, COLUMNS_STUB.length);
		COLUMNS[COLUMNS_STUB.length] = COL_HISTORY_AREA_TOUR;
		
		TYPES = new String[TYPES_STUB.length + 1];
		System.arraycopy(TYPES_STUB, 0, TYPES, 0, TYPES_STUB.length);
		TYPES[TYPES_STUB.length] = "INTEGER";
	}

	private Long historyAreaTourId;
	
	private HistoryAreaTourDo historyAreaTour;

	
	public HistoryAreaTourGeoTrackingDo(Double longitude, Double latitude, GeoTrackingType type, Date dateTime, Boolean transmitted,  HistoryAreaTourDo historyAreaTour)
	{
		super(longitude, latitude, type, dateTime, transmitted);
		this.historyAreaTour = historyAreaTour;
		// The id is copied at this moment; if the tour has no id yet, this field stays null.
		historyAreaTourId = (historyAreaTour == null) ? null : historyAreaTour.getId();
	}
	
	public HistoryAreaTourGeoTrackingDo(DecoratedCursor cursor)
	{
		super(cursor);
		historyAreaTourId = cursor.getLong(COL_HISTORY_AREA_TOUR);
	}


	public void setHistoryAreaTour(HistoryAreaTourDo historyAreaTour)
	{
		this.historyAreaTour = historyAreaTour;
		historyAreaTourId = (historyAreaTour == null) ? null : historyAreaTour.getId();
	}
	
	public HistoryAreaTourDo getHistoryAreaTour(Dao dao)
	{
		// Loads only when the object is missing but an id is known, as after the cursor
		// constructor; the result is then cached.
		if(historyAreaTour == null && historyAreaTourId != null)
		{
			historyAreaTour = dao.get(HistoryAreaTourDo.class, historyAreaTourId);
		}
		return historyAreaTour;
	}

	public Long getHistoryAreaTourId()
	{
		return historyAreaTourId;
	}
	
}
