/*
 * Holds one record for the area_substitution_request table: an external id, a date, a layer, a
 * shortcut, an area name, a delivery round and two status values. It declares its own full column
 * and type lists rather than extending shared ones. One constructor takes values directly, and the
 * other reads each field from a DecoratedCursor row by column name. After construction, the
 * getters and setters give plain field access.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.AreaSubstitutionResponseStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.AreaSubstitutionStatus;

import java.util.Date;

/**
 * Ersatzmaßnahmen Gebiet
 */
public final class AreaSubstitutionRequestDo extends AbstractDo {
    
    public static final String TABLENAME = "area_substitution_request";

	public static final String COL_EXTERNAL_ID = "external_id";
    public static final String COL_DATE = "date";
    public static final String COL_LAYER = "layer";
    public static final String COL_SHORTCUT = "shortcut";
    public static final String COL_AREA_NAME= "area_name";
    public static final String COL_DELIVERY_ROUND = "delivery_round";
    public static final String COL_STATUS = "status";
    public static final String COL_RESPONSE_STATUS = "response_status";

    public static final String[] COLUMNS;
    public static final String[] TYPES;
    
    static {
        // Both arrays have nine entries and must stay aligned by index: id, external id and date
        // are INTEGER, and the remaining six columns are TEXT.
        COLUMNS = new String[] { "id", COL_EXTERNAL_ID, COL_DATE, COL_LAYER, COL_SHORTCUT, COL_AREA_NAME, COL_DELIVERY_ROUND, COL_STATUS, COL_RESPONSE_STATUS};
        TYPES =   new String[] { "INTEGER", "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT" };
    }
    
    //data columns
    private Long externalId;
    /**
     * Read and written as a Date, while its column type is INTEGER.
     */
    private Date date;
    private String layer;
    private String shortcut;
    private String areaName;
    private String deliveryRound;
    /**
     * status and responseStatus are separate enum types. Each is stored as TEXT and decoded by
     * getEnum with its own class.
     */
    private AreaSubstitutionStatus status;
    private AreaSubstitutionResponseStatus responseStatus;


    public AreaSubstitutionRequestDo(Long pExternalId, Date pDate, String pLayer, String pShortcut,
    		String pAreaName, String pDeliveryRound, AreaSubstitutionStatus pStatus, 
    		AreaSubstitutionResponseStatus pResponseStatus) {
        externalId = pExternalId;
        date = pDate;
        layer = pLayer;
        shortcut = pShortcut;
        areaName = pAreaName;
        deliveryRound = pDeliveryRound;
        status = pStatus;
        responseStatus = pResponseStatus;
    }
    
    /**
     * Passes the cursor to the parent constructor first; the value constructor relies on the
     * parent's no-argument constructor instead.
     */
    public AreaSubstitutionRequestDo(final DecoratedCursor pCursor) {
        super(pCursor);

        // external_id is read as a Long to match its INTEGER column and the Long field.
        externalId = pCursor.getLong(COL_EXTERNAL_ID);
        date = pCursor.getDate(COL_DATE);
        layer = pCursor.getString(COL_LAYER);
        shortcut = pCursor.getString(COL_SHORTCUT);
        areaName = pCursor.getString(COL_AREA_NAME);
        deliveryRound = pCursor.getString(COL_DELIVERY_ROUND);
        status = pCursor.getEnum(AreaSubstitutionStatus.class, COL_STATUS);
        responseStatus = pCursor.getEnum(AreaSubstitutionResponseStatus.class, COL_RESPONSE_STATUS);
    }

	/**
	 * Unlike the externalId of the communication request classes, this one is a Long rather than a
	 * String.
	 */
	public Long getExternalId() {
		return externalId;
	}

	public void setExternalId(Long externalId) {
		this.externalId = externalId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getLayer() {
		return layer;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public String getShortcut() {
		return shortcut;
	}

	public void setShortcut(String shortcut) {
		this.shortcut = shortcut;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getDeliveryRound() {
		return deliveryRound;
	}

	public void setDeliveryRound(String deliveryRound) {
		this.deliveryRound = deliveryRound;
	}

	public AreaSubstitutionStatus getStatus() {
		return status;
	}

	public void setStatus(AreaSubstitutionStatus status) {
		this.status = status;
	}

	/**
	 * Set independently of status; nothing here ties the two values together.
	 */
	public AreaSubstitutionResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(AreaSubstitutionResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}
}
