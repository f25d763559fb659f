/*
 * A persisted stop inside a part of a history area tour, holding its external id and version, its
 * sort order, two coordinate pairs, distance and time from the start, an address, a receiver and
 * delivery details. Each record stores the id of its HistoryAreaStopPartDo and can also hold that
 * part as an object, which getHistoryAreaStopPart loads through a Dao on first use and keeps
 * afterwards. Objects are built either from arguments, where the part id is taken from the given
 * part, or from a cursor row, where only the part id is read. The static COLUMNS and TYPES arrays
 * give the table layout the row constructor reads from.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.HistoryStopType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ParcelVipType;

public class HistoryAreaStopDo extends AbstractDo {

    public static final String TABLENAME = "history_area_stop";

    public static final String COL_EXTERNAL_ID = "external_id";
    public static final String COL_EXTERNAL_VERSION = "external_version";

    public static final String COL_HISTORY_AREA_STOP_PART = "history_area_stop_part";
    public static final String COL_SORT_ORDER = "sort_order";

    public static final String COL_X = "x";
    public static final String COL_Y = "y";
    public static final String COL_ACCESS_X = "access_x";
    public static final String COL_ACCESS_Y = "access_y";
    public static final String COL_METERS_FROM_START = "meters_from_start";
    public static final String COL_SECONDS_FROM_START = "seconds_from_start";

    public static final String COL_COUNTRY = "country";
    public static final String COL_POSTCODE = "postcode";
    public static final String COL_CITY = "city";
    public static final String COL_DISTRICT = "district";
    public static final String COL_STREET = "street";
    public static final String COL_HOUSE_NUMBER = "house_number";
    public static final String COL_HOUSE_NUMBER_EXTENSION = "house_number_extension";
    public static final String COL_RECEIVER_NAME = "receiver_name";
    public static final String COL_TYPE = "type";
    public static final String COL_IDENTIFICATION_NUMBER = "identification_number";
    public static final String COL_VIP_TYPE = "vip_type";
    public static final String COL_DELIVERY_INFORMATION = "delivery_information";

    /**
     * Twenty-three column names, one per stored field plus id; the part is stored only by its id
     * in history_area_stop_part, not as an object.
     */
    public static final String[] COLUMNS = new String[]{
            "id", COL_EXTERNAL_ID, COL_EXTERNAL_VERSION, COL_HISTORY_AREA_STOP_PART, COL_SORT_ORDER, COL_X, COL_Y,
            COL_ACCESS_X, COL_ACCESS_Y, COL_METERS_FROM_START, COL_SECONDS_FROM_START, COL_COUNTRY,
            COL_POSTCODE, COL_CITY, COL_DISTRICT, COL_STREET, COL_HOUSE_NUMBER, COL_HOUSE_NUMBER_EXTENSION,
            COL_RECEIVER_NAME, COL_TYPE, COL_IDENTIFICATION_NUMBER, COL_VIP_TYPE, COL_DELIVERY_INFORMATION};

    /**
     * Matched index by index with COLUMNS, both 23 entries: the first five are INTEGER, x, y,
     * access_x and access_y are REAL, meters_from_start and seconds_from_start are INTEGER, and
     * the remaining twelve are TEXT, including type and vip_type, which hold the enum values.
     */
    public static final String[] TYPES = new String[]{
            "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "REAL", "REAL",
            "REAL", "REAL", "INTEGER", "INTEGER", "TEXT",
            "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};

    private Long externalId;

    private Integer externalVersion;

    /**
     * Foreign key to the parent part; this is the value written to history_area_stop_part.
     */
    private Long historyAreaStopPartId;

    private Integer sortOrder;

    private Double x;
    private Double y;
    private Double accessX;
    private Double accessY;

    private Integer metersFromStart;
    private Integer secondsFromStart;

    private String country;
    private String postcode;
    private String city;
    private String district;
    private String street;
    private String houseNumber;
    private String houseNumberExtension;
    private String receiverName;
    private HistoryStopType type;
    private String identificationNumber;
    private ParcelVipType vipType;
    private String deliveryInformation;


    /**
     * Cached parent object, kept in step with historyAreaStopPartId by the full constructor and
     * the setter, and filled lazily when the record came from a cursor.
     */
    private HistoryAreaStopPartDo historyAreaStopPart;

    /**
     * Passes 22 nulls to the full constructor, so every field starts as null; with a null part the
     * part id also ends up null.
     */
    public HistoryAreaStopDo() {
        this(null, null, null, null, null,
                null, null, null, null, null,
                null, null, null, null, null,
                null, null, null, null, null,
                null, null);
    }

    public HistoryAreaStopDo(Long externalId, Integer externalVersion, HistoryAreaStopPartDo historyAreaStopPart,
                             Integer sortOrder, Double x, Double y, Double accessX, Double accessY, Integer metersFromStart, Integer secondsFromStart,
                             String country, String postcode, String city, String district, String street, String houseNumber, String houseNumberExtension,
                             String receiverName, HistoryStopType type, String identificationNumber, ParcelVipType vipType, String deliveryInformation) {
        this.externalId = externalId;
        this.externalVersion = externalVersion;
        this.historyAreaStopPart = historyAreaStopPart;
        // The id is copied from the part at construction time; a null part gives a null id, and so
        // does a part whose getId returns null at this moment.
        this.historyAreaStopPartId = historyAreaStopPart == null ? null : historyAreaStopPart.getId();
        this.sortOrder = sortOrder;
        this.x = x;
        this.y = y;
        this.accessX = accessX;
        this.accessY = accessY;
        this.metersFromStart = metersFromStart;
        this.secondsFromStart = secondsFromStart;
        this.country = country;
        this.postcode = postcode;
        this.city = city;
        this.district = district;
        this.street = street;
        this.houseNumber = houseNumber;
        this.houseNumberExtension = houseNumberExtension;
        this.receiverName = receiverName;
        this.type = type;
        this.identificationNumber = identificationNumber;
        this.vipType = vipType;
        this.deliveryInformation = deliveryInformation;
    }

    /**
     * Reads each column by name, so the order of COLUMNS does not matter here. The part object
     * stays null and only its id is set, which getHistoryAreaStopPart later uses to load it.
     */
    public HistoryAreaStopDo(DecoratedCursor decoratedCursor) {
        super(decoratedCursor);

        this.externalId = decoratedCursor.getLong(COL_EXTERNAL_ID);
        this.externalVersion = decoratedCursor.getInteger(COL_EXTERNAL_VERSION);
        this.historyAreaStopPartId = decoratedCursor.getLong(COL_HISTORY_AREA_STOP_PART);
        this.sortOrder = decoratedCursor.getInteger(COL_SORT_ORDER);
        this.x = decoratedCursor.getDouble(COL_X);
        this.y = decoratedCursor.getDouble(COL_Y);
        this.accessX = decoratedCursor.getDouble(COL_ACCESS_X);
        this.accessY = decoratedCursor.getDouble(COL_ACCESS_Y);
        this.metersFromStart = decoratedCursor.getInteger(COL_METERS_FROM_START);
        this.secondsFromStart = decoratedCursor.getInteger(COL_SECONDS_FROM_START);
        this.country = decoratedCursor.getString(COL_COUNTRY);
        this.postcode = decoratedCursor.getString(COL_POSTCODE);
        this.city = decoratedCursor.getString(COL_CITY);
        this.district = decoratedCursor.getString(COL_DISTRICT);
        this.street = decoratedCursor.getString(COL_STREET);
        this.houseNumber = decoratedCursor.getString(COL_HOUSE_NUMBER);
        this.houseNumberExtension = decoratedCursor.getString(COL_HOUSE_NUMBER_EXTENSION);
        this.receiverName = decoratedCursor.getString(COL_RECEIVER_NAME);
        // type and vip_type are turned back into HistoryStopType and ParcelVipType values by
        // getEnum.
        this.type = decoratedCursor.getEnum(HistoryStopType.class, COL_TYPE);
        this.identificationNumber = decoratedCursor.getString(COL_IDENTIFICATION_NUMBER);
        this.vipType = decoratedCursor.getEnum(ParcelVipType.class, COL_VIP_TYPE);
        this.deliveryInformation = decoratedCursor.getString(COL_DELIVERY_INFORMATION);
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

    /**
     * Loads the part through the Dao only when no object is cached and an id is known, then keeps
     * it for later calls. With a null id it returns null without touching the Dao; if the Dao
     * returns null, the field stays null and the next call queries again.
     */
    public HistoryAreaStopPartDo getHistoryAreaStopPart(Dao dao) {
        if (historyAreaStopPart == null && historyAreaStopPartId != null) {
            historyAreaStopPart = dao.get(HistoryAreaStopPartDo.class, historyAreaStopPartId);
        }
        return historyAreaStopPart;
    }

    /**
     * Sets the object and its id together so both stay consistent; passing null clears both.
     */
    public void setHistoryAreaStopPart(HistoryAreaStopPartDo historyAreaStopPartDo) {
        this.historyAreaStopPart = historyAreaStopPartDo;
        this.historyAreaStopPartId = historyAreaStopPartDo == null ? null : historyAreaStopPartDo.getId();
    }

    /**
     * Returns the stored id without loading anything, so it works for records read from a cursor
     * whose part is not yet loaded.
     */
    public Long getHistoryAreaStopPartId() {
        return historyAreaStopPartId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * x/y and accessX/accessY are separate coordinate pairs, stored in their own REAL columns.
     */
    public Double getX() {
        return x;
    }

    public void setX(Double x) {
        this.x = x;
    }

    public Double getY() {
        return y;
    }

    public void setY(Double y) {
        this.y = y;
    }

    public Double getAccessX() {
        return accessX;
    }

    public void setAccessX(Double accessX) {
        this.accessX = accessX;
    }

    public Double getAccessY() {
        return accessY;
    }

    public void setAccessY(Double accessY) {
        this.accessY = accessY;
    }

    /**
     * metersFromStart and secondsFromStart are whole numbers, stored as INTEGER.
     */
    public Integer getMetersFromStart() {
        return metersFromStart;
    }

    public void setMetersFromStart(Integer metersFromStart) {
        this.metersFromStart = metersFromStart;
    }

    public Integer getSecondsFromStart() {
        return secondsFromStart;
    }

    public void setSecondsFromStart(Integer secondsFromStart) {
        this.secondsFromStart = secondsFromStart;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getHouseNumberExtension() {
        return houseNumberExtension;
    }

    public void setHouseNumberExtension(String houseNumberExtension) {
        this.houseNumberExtension = houseNumberExtension;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public HistoryStopType getType() {
        return type;
    }

    public void setType(HistoryStopType type) {
        this.type = type;
    }

    public String getIdentificationNumber() {
        return identificationNumber;
    }

    public void setIdentificationNumber(String identificationNumber) {
        this.identificationNumber = identificationNumber;
    }

    public ParcelVipType getVipType() {
        return vipType;
    }

    public void setVipType(ParcelVipType vipType) {
        this.vipType = vipType;
    }

    public String getDeliveryInformation() {
        return deliveryInformation;
    }

    public void setDeliveryInformation(String deliveryInformation) {
        this.deliveryInformation = deliveryInformation;
    }
}
