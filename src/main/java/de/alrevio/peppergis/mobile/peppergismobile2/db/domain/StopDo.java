/*
 * Maps rows of the stop table to objects. The column-name constants and the parallel COLUMNS and
 * TYPES arrays describe the table. The cursor constructor reads each column by name into a field,
 * and the value constructor builds a stop that has no id yet. Getters and setters expose the
 * values. Three related objects are not taken from the row: the tour part, the service values and
 * the time windows are fetched through a Dao handed to their getters. They are then kept in this
 * instance and never refreshed, so database changes made later show only in a newly built StopDo.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.GpsStatus;

import java.util.Collection;
import java.util.Date;

/**
 * A row of "stops", belonging to a tour part through the "tour_part" column and ordered inside it
 * by "sort_order". Service values and time windows refer to a stop through their "stop" column;
 * they and the tour part are loaded lazily and cached.
 */
public class StopDo extends AbstractDo {

    /**
     * The table these rows belong to; every COL_ constant below names one of its columns and is
     * listed again in COLUMNS.
     */
    public static final String TABLENAME = "stops";

    public static final String COL_NAME = "name";
    public static final String COL_ETA = "eta";
    /**
     * Holds the row id of the owning tour part, not the object; StopDo keeps the id in tourPartId.
     */
    public static final String COL_TOUR_PART = "tour_part";
    public static final String COL_MARKED = "marked";
    public static final String COL_ACTUAL_TIME_OF_ARRIVAL = "actual_time_of_arrival";
    public static final String COL_GPS_DURATION = "gps_duration";
    public static final String COL_DURATION = "duration";
    public static final String COL_PARKING_INFORMATION = "parking_information";
    public static final String COL_DELIVERER_INFORMATION = "deliverer_information";
    public static final String COL_INFORMATION = "information";
    public static final String COL_CHANGED = "changed";
    public static final String COL_X = "x";
    public static final String COL_Y = "y";
    public static final String COL_GPS_STATUS = "gps_status";
    public static final String COL_AUTO_GPS_PERIMETER = "auto_gps_perimeter";
    /**
     * Time the device entered the stop's GPS perimeter; paired with COL_GPS_EXIT_TIME.
     */
    public static final String COL_GPS_ENTER_TIME = "gps_enter_time";
    public static final String COL_GPS_EXIT_TIME = "gps_exit_time";
    public static final String COL_MIN_AUTO_GPS_DURATION = "min_auto_gps_duration";
    public static final String COL_EXTERNAL_ID = "external_id";
    public static final String COL_FORM_EXTERNAL_ID = "form_external_id";
    public static final String COL_SORT_ORDER = "sort_order";
    public static final String COL_VERSION = "version";
    public static final String COL_COUNTRY = "country";
    public static final String COL_POSTCODE = "postcode";
    public static final String COL_CITY = "city";
    public static final String COL_DISTRICT = "district";
    public static final String COL_STREET = "street";
    public static final String COL_HOUSE_NUMBER = "house_number";
    public static final String COL_HOUSE_NUMBER_EXTENSION = "house_number_extension";
    public static final String COL_CUSTOMER_NAME = "customer_name";
    public static final String COL_CUSTOMER_CONTACT_NAME = "customer_contact_name";
    public static final String COL_CUSTOMER_CONTACT_PHONE_NUMBER = "customer_contact_phone_number";

    /**
     * TYPES[i] is the SQL type of COLUMNS[i]; both arrays must change together. Dates and Booleans
     * are INTEGER, x and y REAL, gps_status holds the enum name as TEXT.
     */
    public static final String[] COLUMNS = new String[]{"id",
            COL_NAME, COL_ETA, COL_TOUR_PART, COL_MARKED, COL_ACTUAL_TIME_OF_ARRIVAL, COL_GPS_DURATION,
            COL_DURATION, COL_PARKING_INFORMATION, COL_DELIVERER_INFORMATION, COL_INFORMATION, COL_CHANGED,
            COL_X, COL_Y, COL_GPS_STATUS, COL_AUTO_GPS_PERIMETER, COL_GPS_ENTER_TIME, COL_GPS_EXIT_TIME,
            COL_MIN_AUTO_GPS_DURATION, COL_EXTERNAL_ID, COL_FORM_EXTERNAL_ID, COL_SORT_ORDER, COL_VERSION,
            COL_COUNTRY, COL_POSTCODE, COL_CITY, COL_DISTRICT, COL_STREET, COL_HOUSE_NUMBER,
            COL_HOUSE_NUMBER_EXTENSION, COL_CUSTOMER_NAME, COL_CUSTOMER_CONTACT_NAME,
            COL_CUSTOMER_CONTACT_PHONE_NUMBER};

    /**
     * Holds 33 entries, one per COLUMNS element, so an added column needs an entry at the same
     * index here.
     */
    public static final String[] TYPES = new String[]{"INTEGER",
            "TEXT", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER",
            "INTEGER", "TEXT", "TEXT", "TEXT", "INTEGER",
            "REAL", "REAL", "TEXT", "INTEGER", "INTEGER", "INTEGER",
            "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER",
            "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT", "TEXT",
            "TEXT"};

    /**
     * All values are boxed types, so every property can be null, for example when the value
     * constructor receives null arguments.
     */
    private String name;
    private Date eta;
    /**
     * Null for a stop read from a cursor until getTourPart loads it; for a stop built from values
     * it is the object passed in.
     */
    private TourPartDo tourPart;
    /**
     * Fixed when the stop is built and never changed afterwards. A tour part that had no id at
     * that moment leaves this null, and getTourPart then just returns the stored object.
     */
    private Long tourPartId;
    private Boolean marked;
    private Date actualTimeOfArrival;
    private Integer gpsDuration;
    private Integer duration;
    private String parkingInformation;
    private String delivererInformation;
    private String information;
    private Boolean changed;
    private Double x;
    private Double y;
    /**
     * Stored in the gps_status column as the enum constant's name in TEXT.
     */
    private GpsStatus gpsStatus;
    private Integer autoGpsPerimeter;
    private Date gpsEnterTime;
    private Date gpsExitTime;
    private Integer minAutoGpsDuration;
    private Long externalId;
    private Long formExternalId;
    /**
     * Position of the stop inside its tour part; read-only here, like formExternalId and
     * actualTimeOfArrival.
     */
    private Integer sortOrder;
    private Integer version;
    private String country;
    private String postcode;
    private String city;
    private String district;
    private String street;
    private String houseNumber;
    private String houseNumberExtension;
    private String customerName;
    private String customerContactName;
    private String customerContactPhoneNumber;

    /**
     * Null means not fetched yet; once a getter has filled it, it is reused.
     */
    private Collection<StopServiceValueDo> stopServiceValues;
    private Collection<StopTimeWindowDo> stopTimeWindows;

    /**
     * Takes no id. The tour part is kept as object, so the dao stores the id it has when the stop
     * is saved. The three parameters after changed have no property of their own; they are not
     * kept.
     */
    public StopDo(String name, Date eta, TourPartDo tourPart, Boolean marked, Date actualTimeOfArrival,
                  Integer gpsDuration, Integer duration, String parkingInformation, String delivererInformation,
                  String information, Boolean changed, Object unused1, Object unused2, Object unused3, Double x,
                  Double y, GpsStatus gpsStatus, Integer autoGpsPerimeter, Date gpsEnterTime, Date gpsExitTime,
                  Integer minAutoGpsDuration, Long externalId, Long formExternalId, Integer sortOrder,
                  Integer version, String country, String postcode, String city, String district, String street,
                  String houseNumber, String houseNumberExtension, String customerName, String customerContactName,
                  String customerContactPhoneNumber) {
        this.name = name;
        this.eta = eta;
        this.tourPart = tourPart;
        // Copies the id the tour part has right now. A tour part that is saved later does not
        // update this field.
        tourPartId = tourPart == null ? null : tourPart.getId();
        this.marked = marked;
        this.actualTimeOfArrival = actualTimeOfArrival;
        this.gpsDuration = gpsDuration;
        this.duration = duration;
        this.parkingInformation = parkingInformation;
        this.delivererInformation = delivererInformation;
        this.information = information;
        this.changed = changed;
        this.x = x;
        this.y = y;
        this.gpsStatus = gpsStatus;
        this.autoGpsPerimeter = autoGpsPerimeter;
        this.gpsEnterTime = gpsEnterTime;
        this.gpsExitTime = gpsExitTime;
        this.minAutoGpsDuration = minAutoGpsDuration;
        this.externalId = externalId;
        this.formExternalId = formExternalId;
        this.sortOrder = sortOrder;
        this.version = version;
        this.country = country;
        this.postcode = postcode;
        this.city = city;
        this.district = district;
        this.street = street;
        this.houseNumber = houseNumber;
        this.houseNumberExtension = houseNumberExtension;
        this.customerName = customerName;
        this.customerContactName = customerContactName;
        this.customerContactPhoneNumber = customerContactPhoneNumber;
    }

    /**
     * Only the tour part id is read here; getTourPart loads the object on demand.
     */
    public StopDo(DecoratedCursor cursor) {
        // Reads the id column first, so getId() already works for the lazy child getters.
        super(cursor);
        name = cursor.getString(COL_NAME);
        // The eta column is INTEGER, so getDate turns that stored number into a Date.
        eta = cursor.getDate(COL_ETA);
        // Only the key is read here; tourPart stays null, so the first getTourPart call goes to
        // the dao.
        tourPartId = cursor.getLong(COL_TOUR_PART);
        // Booleans come from INTEGER columns through getBoolean, as TYPES declares.
        marked = cursor.getBoolean(COL_MARKED);
        actualTimeOfArrival = cursor.getDate(COL_ACTUAL_TIME_OF_ARRIVAL);
        gpsDuration = cursor.getInteger(COL_GPS_DURATION);
        duration = cursor.getInteger(COL_DURATION);
        parkingInformation = cursor.getString(COL_PARKING_INFORMATION);
        delivererInformation = cursor.getString(COL_DELIVERER_INFORMATION);
        information = cursor.getString(COL_INFORMATION);
        changed = cursor.getBoolean(COL_CHANGED);
        // x and y are the REAL columns and are read as Double.
        x = cursor.getDouble(COL_X);
        y = cursor.getDouble(COL_Y);
        // Turns the stored enum name back into a GpsStatus constant.
        gpsStatus = cursor.getEnum(GpsStatus.class, COL_GPS_STATUS);
        autoGpsPerimeter = cursor.getInteger(COL_AUTO_GPS_PERIMETER);
        gpsEnterTime = cursor.getDate(COL_GPS_ENTER_TIME);
        gpsExitTime = cursor.getDate(COL_GPS_EXIT_TIME);
        minAutoGpsDuration = cursor.getInteger(COL_MIN_AUTO_GPS_DURATION);
        externalId = cursor.getLong(COL_EXTERNAL_ID);
        formExternalId = cursor.getLong(COL_FORM_EXTERNAL_ID);
        sortOrder = cursor.getInteger(COL_SORT_ORDER);
        version = cursor.getInteger(COL_VERSION);
        country = cursor.getString(COL_COUNTRY);
        postcode = cursor.getString(COL_POSTCODE);
        city = cursor.getString(COL_CITY);
        district = cursor.getString(COL_DISTRICT);
        street = cursor.getString(COL_STREET);
        houseNumber = cursor.getString(COL_HOUSE_NUMBER);
        houseNumberExtension = cursor.getString(COL_HOUSE_NUMBER_EXTENSION);
        customerName = cursor.getString(COL_CUSTOMER_NAME);
        customerContactName = cursor.getString(COL_CUSTOMER_CONTACT_NAME);
        customerContactPhoneNumber = cursor.getString(COL_CUSTOMER_CONTACT_PHONE_NUMBER);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getEta() {
        return eta;
    }

    public void setEta(Date eta) {
        this.eta = eta;
    }

    /**
     * Loads the tour part once through the dao and caches it. The result stays null while
     * tourPartId is null.
     */
    public TourPartDo getTourPart(Dao dao) {
        // A tour part already held, for example one passed to the value constructor, is returned
        // without touching dao, so dao may then be null.
        if (tourPart == null && tourPartId != null) {
            // If the dao finds nothing, tourPart stays null and every later call queries again.
            tourPart = dao.get(TourPartDo.class, tourPartId);
        }
        return tourPart;
    }

    public Boolean getMarked() {
        return marked;
    }

    public void setMarked(Boolean marked) {
        this.marked = marked;
    }

    /**
     * Has no setter; the value comes only from a constructor.
     */
    public Date getActualTimeOfArrival() {
        return actualTimeOfArrival;
    }

    /**
     * Seconds between entering and leaving the GPS perimeter.
     */
    public Integer getGpsDuration() {
        return gpsDuration;
    }

    public void setGpsDuration(Integer gpsDuration) {
        this.gpsDuration = gpsDuration;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getParkingInformation() {
        return parkingInformation;
    }

    public void setParkingInformation(String parkingInformation) {
        this.parkingInformation = parkingInformation;
    }

    public String getDelivererInformation() {
        return delivererInformation;
    }

    public void setDelivererInformation(String delivererInformation) {
        this.delivererInformation = delivererInformation;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    /**
     * True while arrival or GPS data of this stop still has to be sent to the server.
     */
    public Boolean getChanged() {
        return changed;
    }

    public void setChanged(Boolean changed) {
        this.changed = changed;
    }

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

    public GpsStatus getGpsStatus() {
        return gpsStatus;
    }

    public void setGpsStatus(GpsStatus gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    public Integer getAutoGpsPerimeter() {
        return autoGpsPerimeter;
    }

    public void setAutoGpsPerimeter(Integer autoGpsPerimeter) {
        this.autoGpsPerimeter = autoGpsPerimeter;
    }

    public Date getGpsEnterTime() {
        return gpsEnterTime;
    }

    public void setGpsEnterTime(Date gpsEnterTime) {
        this.gpsEnterTime = gpsEnterTime;
    }

    public Date getGpsExitTime() {
        return gpsExitTime;
    }

    public void setGpsExitTime(Date gpsExitTime) {
        this.gpsExitTime = gpsExitTime;
    }

    public Integer getMinAutoGpsDuration() {
        return minAutoGpsDuration;
    }

    public void setMinAutoGpsDuration(Integer minAutoGpsDuration) {
        this.minAutoGpsDuration = minAutoGpsDuration;
    }

    public Long getExternalId() {
        return externalId;
    }

    public void setExternalId(Long externalId) {
        this.externalId = externalId;
    }

    /**
     * Read-only like sortOrder; no setter exists for either.
     */
    public Long getFormExternalId() {
        return formExternalId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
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

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerContactName() {
        return customerContactName;
    }

    public void setCustomerContactName(String customerContactName) {
        this.customerContactName = customerContactName;
    }

    public String getCustomerContactPhoneNumber() {
        return customerContactPhoneNumber;
    }

    public void setCustomerContactPhoneNumber(String customerContactPhoneNumber) {
        this.customerContactPhoneNumber = customerContactPhoneNumber;
    }

    /**
     * Fetched once and cached; later calls may pass null.
     */
    public Collection<StopServiceValueDo> getStopServiceValues(Dao dao) {
        // The null check is the only fetch marker. An empty collection counts as fetched, so later
        // calls return it without a query.
        if (stopServiceValues == null) {
            // Uses this stop's own id as the value matched in the service values' stop column.
            stopServiceValues = dao.fetchChildrenByParentIds(StopServiceValueDo.class, StopServiceValueDo.COL_STOP, getId());
        }
        return stopServiceValues;
    }

    /**
     * Fetched once and cached; later calls may pass null.
     */
    public Collection<StopTimeWindowDo> getStopTimeWindows(Dao dao) {
        if (stopTimeWindows == null) {
            // Looks up time windows whose stop column holds this stop's id, the same way as
            // getStopServiceValues.
            stopTimeWindows = dao.fetchChildrenByParentIds(StopTimeWindowDo.class, StopTimeWindowDo.COL_STOP, getId());
        }
        return stopTimeWindows;
    }
}
