/*
 * Holds one row of the history_area_tour table. COLUMNS and TYPES describe its schema. One
 * constructor builds the object from plain values; another fills the fields from a DecoratedCursor
 * positioned on a row. The pdf column is kept in a BigData that wraps the internal storage
 * handler, and getBigDatas with getBigDataColumns expose it through FileReferencingDo. Related
 * schedule entries, stop parts and geo tracking points are loaded lazily through a Dao passed in
 * by the caller and cached in fields, so later calls reuse the first result.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public final class HistoryAreaTourDo extends AbstractDo implements FileReferencingDo
{
	public static final String TABLENAME = "history_area_tour";
	
	public static final String COL_EXTERNAL_ID = "external_id";
	
	public static final String COL_EXTERNAL_VERSION = "external_version";
	
	public static final String COL_LAYER_NAME = "layer_name";
	
	public static final String COL_SHORTCUT = "shortcut";
	
	public static final String COL_DELIVERY_ROUND = "delivery_round";
	
	public static final String COL_DATE = "date";
	
	public static final String COL_STREET_LENGTH = "street_length";
	
	public static final String COL_PARCEL_LENGTH = "parcel_length";
	
	public static final String COL_DURATION_IN_SECONDS = "duration_in_seconds";
	
	public static final String COL_SUBSCRIPTION_AMOUNT = "subscription_amount";
	
	public static final String COL_WEEKLY_PAPER_AMOUNT = "weekly_paper_amount";

	public static final String COL_DIRECT_DELIVERY_LEAFLET_AMOUNT = "direct_delivery_leaflet_amount";
	
	public static final String COL_MANUAL_LEAFLET_AMOUNT = "manual_leaflet_amount";
	
	public static final String COL_TRANSMITTED = "transmitted";

	public static final String COL_AREA_NAME = "area_name";

	public static final String COL_PDF = "pdf";
	
	/**
	 * Column names in schema order; entry i pairs with TYPES[i], so both arrays must be changed
	 * together. This class reads no "id" value itself; getId comes from AbstractDo.
	 */
	public static final String[] COLUMNS = new String[]
	{
		"id",
		COL_EXTERNAL_ID,
		COL_EXTERNAL_VERSION,
		COL_LAYER_NAME,
		COL_SHORTCUT,
		COL_DELIVERY_ROUND,
		COL_DATE,
		COL_STREET_LENGTH,
		COL_PARCEL_LENGTH,
		COL_DURATION_IN_SECONDS,
		COL_SUBSCRIPTION_AMOUNT,
		COL_WEEKLY_PAPER_AMOUNT,
		COL_DIRECT_DELIVERY_LEAFLET_AMOUNT,
		COL_MANUAL_LEAFLET_AMOUNT,
		COL_TRANSMITTED,
		COL_AREA_NAME,
		COL_PDF
	};

	/**
	 * Storage types matched to COLUMNS by index. For example, index 6 (date) is INTEGER, index 14
	 * (transmitted) is INTEGER and index 16 (pdf) is TEXT, so whatever BigData stores for the PDF
	 * has to fit a text column.
	 */
	public static final String[] TYPES = new String[]
	{
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"TEXT",
		"TEXT",
		"TEXT",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"INTEGER",
		"TEXT",
		"TEXT"
	};


	private Long externalId;
	
	private Integer externalVersion;
	
	private String layerName;
	
	private String shortcut;
	
	private String deliveryRound;
	
	private Date date;
	
	private Integer streetLength;

	private Integer parcelLength;
	
	private Integer durationInSeconds;
	
	private Integer subscriptionAmount;
	
	private Integer weeklyPaperAmount;
	
	private Integer directDeliveryLeafletAmount;

	private Integer manualLeafletAmount;

	private Boolean transmitted;

	private String areaName;

	private BigData pdf;

	
	/**
	 * Cache for getAreaScheduleEntries; null means not loaded yet, and neither constructor fills
	 * it.
	 */
	private Collection<AreaScheduleEntryDo> areaScheduleEntries;
	
	/**
	 * Cache for getHistoryAreaStopParts, kept in the sort_order order in which it was fetched.
	 */
	private List<HistoryAreaStopPartDo> historyAreaStopParts;

	/**
	 * Cache for getHistoryAreaTourGeoTrackings; null means not loaded yet.
	 */
	private Collection<HistoryAreaTourGeoTrackingDo> historyAreaTourGeoTrackings;
	
	public HistoryAreaTourDo(InternalStorageHandler internalStorageHandler)
	{
		// Creates a tour with every value null. The pdf field still receives a BigData holding a
		// null array, so it is not null itself.
		this(internalStorageHandler, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}
	
	/**
	 * Builds a tour from plain values without reading the database. No cursor is passed to
	 * AbstractDo, so the inherited state comes from its no-argument constructor.
	 */
	public HistoryAreaTourDo(InternalStorageHandler internalStorageHandler, Long externalId, Integer externalVersion, String layerName, String shortcut, String deliveryRound,
			Date date, Integer streetLength, Integer parcelLength, Integer durationInSeconds,
			Integer subscriptionAmount, Integer weeklyPaperAmount, Integer directDeliveryLeafletAmount,
			Integer manualLeafletAmount, Boolean transmitted, String areaName, byte[] pdf)
	{
		this.externalId = externalId;
		this.externalVersion = externalVersion;
		this.layerName = layerName;
		this.shortcut = shortcut;
		this.deliveryRound = deliveryRound;
		this.date = date;
		this.streetLength = streetLength;
		this.parcelLength = parcelLength;
		this.durationInSeconds = durationInSeconds;
		this.subscriptionAmount = subscriptionAmount;
		this.weeklyPaperAmount = weeklyPaperAmount;
		this.directDeliveryLeafletAmount = directDeliveryLeafletAmount;
		this.manualLeafletAmount = manualLeafletAmount;
		this.transmitted = transmitted;
		this.areaName = areaName;
		// The raw bytes are wrapped in a BigData together with the storage handler, so after this
		// constructor the pdf field is a BigData object even when pdf is null.
		this.pdf = new BigData(internalStorageHandler, pdf);
	}

	public HistoryAreaTourDo(DecoratedCursor cursor, InternalStorageHandler internalStorageHandler)
	{
		// The base class reads its part of the row first; the columns of this class are then read
		// by name.
		super(cursor);
		externalId = cursor.getLong(COL_EXTERNAL_ID);
		externalVersion = cursor.getInteger(COL_EXTERNAL_VERSION);
		layerName = cursor.getString(COL_LAYER_NAME);
		shortcut = cursor.getString(COL_SHORTCUT);
		deliveryRound = cursor.getString(COL_DELIVERY_ROUND);
		date = cursor.getDate(COL_DATE);
		streetLength = cursor.getInteger(COL_STREET_LENGTH);
		parcelLength = cursor.getInteger(COL_PARCEL_LENGTH);
		durationInSeconds = cursor.getInteger(COL_DURATION_IN_SECONDS);
		subscriptionAmount = cursor.getInteger(COL_SUBSCRIPTION_AMOUNT);
		weeklyPaperAmount = cursor.getInteger(COL_WEEKLY_PAPER_AMOUNT);
		directDeliveryLeafletAmount = cursor.getInteger(COL_DIRECT_DELIVERY_LEAFLET_AMOUNT);
		manualLeafletAmount = cursor.getInteger(COL_MANUAL_LEAFLET_AMOUNT);
		transmitted = cursor.getBoolean(COL_TRANSMITTED);
		areaName = cursor.getString(COL_AREA_NAME);
		// The pdf comes back from the cursor as a BigData built with the storage handler, not as a
		// plain byte array.
		pdf = cursor.getBigdata(COL_PDF, internalStorageHandler);
	}
	
	public Long getExternalId() {
		return externalId;
	}

	public void setExternalId(Long externalId) {
		this.externalId = externalId;
	}

	public Integer getExternalVersion() {
		return externalVersion;
	}

	public void setExternalVersion(Integer externalVersion) {
		this.externalVersion = externalVersion;
	}

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getShortcut()
	{
		return shortcut;
	}

	public void setShortcut(String shortcut)
	{
		this.shortcut = shortcut;
	}

	public String getDeliveryRound() {
		return deliveryRound;
	}

	public void setDeliveryRound(String deliveryRound) {
		this.deliveryRound = deliveryRound;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Integer getStreetLength() {
		return streetLength;
	}

	public void setStreetLength(Integer streetLength) {
		this.streetLength = streetLength;
	}

	public Integer getParcelLength() {
		return parcelLength;
	}

	public void setParcelLength(Integer parcelLength) {
		this.parcelLength = parcelLength;
	}

	public Integer getDurationInSeconds() {
		return durationInSeconds;
	}

	public void setDurationInSeconds(Integer durationInSeconds) {
		this.durationInSeconds = durationInSeconds;
	}

	public Integer getSubscriptionAmount() {
		return subscriptionAmount;
	}

	public void setSubscriptionAmount(Integer subscriptionAmount) {
		this.subscriptionAmount = subscriptionAmount;
	}

	public Integer getWeeklyPaperAmount() {
		return weeklyPaperAmount;
	}

	public void setWeeklyPaperAmount(Integer weeklyPaperAmount) {
		this.weeklyPaperAmount = weeklyPaperAmount;
	}

	public Integer getDirectDeliveryLeafletAmount() {
		return directDeliveryLeafletAmount;
	}

	public void setDirectDeliveryLeafletAmount(Integer directDeliveryLeafletAmount) {
		this.directDeliveryLeafletAmount = directDeliveryLeafletAmount;
	}

	public Integer getManualLeafletAmount() {
		return manualLeafletAmount;
	}

	public void setManualLeafletAmount(Integer manualLeafletAmount) {
		this.manualLeafletAmount = manualLeafletAmount;
	}

	public Boolean getTransmitted() {
		return transmitted;
	}

	public void setTransmitted(Boolean transmitted) {
		this.transmitted = transmitted;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	/**
	 * Returns the bytes held inside the BigData rather than a field of this class.
	 */
	public byte[] getPdf()
	{
		return pdf.getDataAsByteArray();
	}

	/**
	 * Replaces the content of the existing BigData instead of swapping the object, so the BigData
	 * handed out by getBigDatas remains the one in use.
	 */
	public void setPdf(byte[] binaryValue)
	{
		pdf.setDataAsByteArray(binaryValue);
	}

	/**
	 * On the first call, fetches the schedule entries whose "area_schedule" column holds this
	 * object's id and caches them. Later calls ignore the dao argument and return the cached
	 * collection, so rows added afterwards are not seen by this instance.
	 */
	public Collection<AreaScheduleEntryDo> getAreaScheduleEntries(Dao dao)
	{
		// If the dao returned null, the cache stays null and the next call queries again.
		if(areaScheduleEntries == null)
		{
			areaScheduleEntries = dao.fetchChildrenByParentIds(AreaScheduleEntryDo.class, "area_schedule", getId());
		}
		return areaScheduleEntries;
	}
	
	public List<HistoryAreaStopPartDo> getHistoryAreaStopParts(Dao dao)
	{
		if(historyAreaStopParts == null)
		{
			// Stop parts are matched on the "history_area_tour" column and ordered by
			// "sort_order", which is why a List is kept rather than a Collection.
			historyAreaStopParts = dao.fetchChildrenByParentIds(HistoryAreaStopPartDo.class, "history_area_tour", getId(), new String[] { "sort_order" });
		}
		return historyAreaStopParts;
	}
	
	public Collection<HistoryAreaTourGeoTrackingDo> getHistoryAreaTourGeoTrackings(Dao dao)
	{
		if(historyAreaTourGeoTrackings == null)
		{
			// The parent column name comes from the child class constant, so it is defined in one
			// place.
			historyAreaTourGeoTrackings = dao.fetchChildrenByParentIds(HistoryAreaTourGeoTrackingDo.class, HistoryAreaTourGeoTrackingDo.COL_HISTORY_AREA_TOUR, getId());
		}
		return historyAreaTourGeoTrackings;
	}

	/**
	 * Order must match getBigDataColumns: index 0 is the pdf BigData and pairs with COL_PDF. A new
	 * array is built on each call, but it holds the same BigData instance.
	 */
	@Override
	public BigData[] getBigDatas()
	{
		return new BigData[] { pdf } ;
	}

	/**
	 * Column names for the entries of getBigDatas, in the same order.
	 */
	@Override
	public String[] getBigDataColumns()
	{
		return new String[] { HistoryAreaTourDo.COL_PDF };
	}

}
