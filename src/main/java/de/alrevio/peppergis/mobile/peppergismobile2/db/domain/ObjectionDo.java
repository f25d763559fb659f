/*
 * Holds one objection record from the objections table: incident and objection dates, an addressee
 * with postal address and x/y coordinates, administrative numbers, a viewed flag and an image. An
 * instance is built either from loose values, where the raw image bytes are wrapped in a BigData
 * tied to an InternalStorageHandler, or from the current DecoratedCursor row, read column by
 * column by name. The image reaches generic storage code through getBigDatas and
 * getBigDataColumns. The related history rows are fetched through a Dao on first request and then
 * cached on the instance.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.util.DataType;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.util.InitUtil;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ObjectionType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.Salutation;

import java.util.Collection;
import java.util.Date;

import org.ralsarix.util.datatypes.Tupel;

/**
 * As a FileReferencingDo it reports the image as its only BigData column, so any further BigData
 * field must be added to both getBigDatas and getBigDataColumns at the same index.
 */
public class ObjectionDo extends AbstractDo implements FileReferencingDo {

    public static final String         TABLENAME                 = "objections";
    /**
     * Both arrays are assigned once, together, in the static block below from a single Tupel,
     * rather than being written out by hand as in ObjectionHistoryDo.
     */
    public static final String[]       COLUMNS;
    public static final String[]       TYPES;

    @DataType( type = "INTEGER" )
    public static final String         COL_EXTERNAL_ID           = "external_id";
    @DataType( type = "INTEGER" )
    public static final String         COL_EXTERNAL_VERSION      = "external_version";
    @DataType( type = "INTEGER" )
    public static final String         COL_INCIDENT_DATE         = "incident_date";
    @DataType( type = "INTEGER" )
    public static final String         COL_OBJECTION_DATE        = "objection_date";
    @DataType( type = "TEXT" )
    public static final String         COL_DISTRIBUTION_ORDER_NUMBER = "distribution_order_number";
    @DataType( type = "TEXT" )
    public static final String         COL_FIRST_NAME            = "first_name";
    @DataType( type = "TEXT" )
    public static final String         COL_LAST_NAME             = "last_name";
    @DataType( type = "TEXT" )
    public static final String         COL_COMPANY_NAME          = "company_name";
    /**
     * Salutation, like type further down, is a TEXT column that getEnum turns back into an enum
     * constant.
     */
    @DataType( type = "TEXT" )
    public static final String         COL_SALUTATION            = "salutation";
    @DataType( type = "TEXT" )
    public static final String         COL_COUNTRY               = "country";
    @DataType( type = "TEXT" )
    public static final String         COL_POSTCODE              = "postcode";
    @DataType( type = "TEXT" )
    public static final String         COL_CITY                  = "city";
    @DataType( type = "TEXT" )
    public static final String         COL_DISTRICT              = "district";
    @DataType( type = "TEXT" )
    public static final String         COL_STREET                = "street";
    @DataType( type = "TEXT" )
    public static final String         COL_HOUSENUMBER           = "housenumber";
    @DataType( type = "TEXT" )
    public static final String         COL_HOUSENUMBER_EXTENSION = "housenumber_extension";
    /**
     * The coordinates are REAL columns and are read with getDouble into nullable Double fields.
     */
    @DataType( type = "REAL" )
    public static final String         COL_X                     = "x";
    @DataType( type = "REAL" )
    public static final String         COL_Y                     = "y";
    @DataType( type = "TEXT" )
    public static final String         COL_SUBSCRIPTION_NUMBER   = "subscription_number";
    @DataType( type = "TEXT" )
    public static final String         COL_LETTER_NUMBER         = "letter_number";
    @DataType( type = "TEXT" )
    public static final String         COL_TYPE                  = "type";
    @DataType( type = "TEXT" )
    public static final String         COL_STOP_NAME             = "stop_name";
    @DataType(type = "TEXT")
    public static final String COL_TOUR_NAME = "tour_name";
    /**
     * The flags viewed and image_changed are INTEGER columns that the cursor constructor reads
     * with getBoolean.
     */
    @DataType( type = "INTEGER" )
    public static final String         COL_VIEWED                = "viewed";
    /**
     * The image column is not read as a plain string: the cursor constructor reads it through
     * getBigdata with the storage handler, and getBigDataColumns names it.
     */
    @DataType( type = "TEXT" )
    public static final String         COL_IMAGE                = "image";
    @DataType(type = "INTEGER")
    public static final String COL_IMAGE_CHANGED = "image_changed";

    static {
        // getColumnsAndType is handed this class itself; the first element of the returned pair
        // becomes COLUMNS and the second becomes TYPES.
        Tupel<String[], String[]> columnsAndType = InitUtil.getColumnsAndType(ObjectionDo.class);
        COLUMNS = columnsAndType.getElement1();
        TYPES = columnsAndType.getElement2();
    }

    /**
     * Cache for getHistories, where null means not fetched yet; neither constructor sets it.
     */
    private Collection<ObjectionHistoryDo> histories;

    // Incident data
    private Long                       externalId;
    private Integer                    externalVersion;
    private Date                       incidentDate;
    private Date                       objectionDate;
    private String                     distributionOrderNumber;

    // Address
    private String                     firstName;
    private String                     lastName;
    private String                     companyName;
    private Salutation                 salutation;
    private String                     country;
    private String                     postcode;
    private String                     city;
    private String                     district;
    private String                     street;
    private String                     housenumber;
    private String                     housenumberExtension;
    private Double                     x;
    private Double                     y;

    // Administrative data
    private String                     subscriptionNumber;
    private String                     letterNumber;
    private ObjectionType              type;
    private String                     stopName;
    private String                     tourName;

    // Other data
    private Boolean                    viewed;
    /**
     * Wrapper around the image bytes: getImage, setImage and getBigDatas all work on this one
     * instance.
     */
    private BigData                    image;
    /**
     * Stored and returned exactly as given; setImage does not touch it.
     */
    private Boolean imageChanged;
    /**
     * Builds an objection from loose values rather than from a database row. The image arrives as
     * raw bytes and is wrapped below.
     */
    public ObjectionDo( InternalStorageHandler ish, Long externalId, Integer externalVersion, Date incidentDate, Date objectionDate,
            String distributionOrderNumber, String firstName, String lastName, String companyName, Salutation salutation, String country,
            String postcode, String city, String district, String street, String housenumber, String housenumberExtension, Double x, Double y,
            String subscriptionNumber, String letterNumber, ObjectionType type, String stopName, String tourName, Boolean viewed,
            byte[] image, Boolean imageChanged ) {
        super();
        this.externalId = externalId;
        this.externalVersion = externalVersion;
        this.incidentDate = incidentDate;
        this.objectionDate = objectionDate;
        this.distributionOrderNumber = distributionOrderNumber;
        this.firstName = firstName;
        this.lastName = lastName;
        this.companyName = companyName;
        this.salutation = salutation;
        this.country = country;
        this.postcode = postcode;
        this.city = city;
        this.district = district;
        this.street = street;
        this.housenumber = housenumber;
        this.housenumberExtension = housenumberExtension;
        this.x = x;
        this.y = y;
        this.subscriptionNumber = subscriptionNumber;
        this.letterNumber = letterNumber;
        this.type = type;
        this.stopName = stopName;
        this.tourName = tourName;
        this.viewed = viewed;
        // A new BigData is created even when image is null, so setImage always has a wrapper to
        // write into on objects built this way.
        this.image = new BigData(ish, image);
        this.imageChanged = imageChanged;
    }

    /**
     * Rebuilds an objection from the cursor's current row. The cursor goes to AbstractDo first,
     * and each field is then fetched by column name, so the read order does not have to match
     * COLUMNS.
     */
    public ObjectionDo( DecoratedCursor cursor, InternalStorageHandler ish ) {
        super( cursor );

        this.externalId = cursor.getLong( COL_EXTERNAL_ID );
        this.externalVersion = cursor.getInteger( COL_EXTERNAL_VERSION );
        this.incidentDate = cursor.getDate( COL_INCIDENT_DATE );
        this.objectionDate = cursor.getDate( COL_OBJECTION_DATE );
        this.distributionOrderNumber = cursor.getString( COL_DISTRIBUTION_ORDER_NUMBER );
        this.firstName = cursor.getString( COL_FIRST_NAME );
        this.lastName = cursor.getString( COL_LAST_NAME );
        this.companyName = cursor.getString( COL_COMPANY_NAME );
        this.salutation = cursor.getEnum( Salutation.class, COL_SALUTATION );
        this.country = cursor.getString( COL_COUNTRY );
        this.postcode = cursor.getString( COL_POSTCODE );
        this.city = cursor.getString( COL_CITY );
        this.district = cursor.getString( COL_DISTRICT );
        this.street = cursor.getString( COL_STREET );
        this.housenumber = cursor.getString( COL_HOUSENUMBER );
        this.housenumberExtension = cursor.getString( COL_HOUSENUMBER_EXTENSION );
        this.x = cursor.getDouble( COL_X );
        this.y = cursor.getDouble( COL_Y );
        this.subscriptionNumber = cursor.getString( COL_SUBSCRIPTION_NUMBER );
        this.letterNumber = cursor.getString( COL_LETTER_NUMBER );
        this.type = cursor.getEnum( ObjectionType.class, COL_TYPE );
        this.stopName = cursor.getString( COL_STOP_NAME );
        this.tourName = cursor.getString( COL_TOUR_NAME );
        this.viewed = cursor.getBoolean( COL_VIEWED );
        // The image comes back as a BigData bound to ish, the same kind of wrapper that the other
        // constructor builds from bytes.
        this.image = cursor.getBigdata( COL_IMAGE, ish );
        this.imageChanged = cursor.getBoolean( COL_IMAGE_CHANGED );
    }

    public Long getExternalId() {
        return externalId;
    }

    public void setExternalId( Long externalId ) {
        this.externalId = externalId;
    }

    public Integer getExternalVersion() {
        return externalVersion;
    }

    public void setExternalVersion( Integer externalVersion ) {
        this.externalVersion = externalVersion;
    }

    public Date getIncidentDate() {
        return incidentDate;
    }

    public void setIncidentDate( Date incidentDate ) {
        this.incidentDate = incidentDate;
    }

    public Date getObjectionDate() {
        return objectionDate;
    }

    public void setObjectionDate( Date objectionDate ) {
        this.objectionDate = objectionDate;
    }

    public String getDistributionOrderNumber() {
        return distributionOrderNumber;
    }

    public void setDistributionOrderNumber( String distributionOrderNumber ) {
        this.distributionOrderNumber = distributionOrderNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName( String firstName ) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName( String lastName ) {
        this.lastName = lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName( String companyName ) {
        this.companyName = companyName;
    }

    public Salutation getSalutation() {
        return salutation;
    }

    public void setSalutation( Salutation salutation ) {
        this.salutation = salutation;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry( String country ) {
        this.country = country;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode( String postcode ) {
        this.postcode = postcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity( String city ) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict( String district ) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet( String street ) {
        this.street = street;
    }

    public String getHousenumber() {
        return housenumber;
    }

    public void setHousenumber( String housenumber ) {
        this.housenumber = housenumber;
    }

    public String getHousenumberExtension() {
        return housenumberExtension;
    }

    public void setHousenumberExtension( String housenumberExtension ) {
        this.housenumberExtension = housenumberExtension;
    }

    public Double getX() {
        return x;
    }

    public void setX( Double x ) {
        this.x = x;
    }

    public Double getY() {
        return y;
    }

    public void setY( Double y ) {
        this.y = y;
    }

    public String getSubscriptionNumber() {
        return subscriptionNumber;
    }

    public void setSubscriptionNumber( String subscriptionNumber ) {
        this.subscriptionNumber = subscriptionNumber;
    }

    public String getLetterNumber() {
        return letterNumber;
    }

    public void setLetterNumber( String letterNumber ) {
        this.letterNumber = letterNumber;
    }

    public ObjectionType getType() {
        return type;
    }

    public void setType( ObjectionType type ) {
        this.type = type;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName( String stopName ) {
        this.stopName = stopName;
    }

    public String getTourName() {
        return tourName;
    }

    public void setTourName( String tourName ) {
        this.tourName = tourName;
    }

    public Boolean getViewed() {
        return viewed;
    }

    public void setViewed( Boolean viewed ) {
        this.viewed = viewed;
    }

    /**
     * Reads the bytes through the BigData wrapper on each call; this class keeps no byte array of
     * its own.
     */
    public byte[] getImage() {
        return image.getDataAsByteArray();
    }

    /**
     * Replaces the data inside the existing wrapper instead of swapping the wrapper. The object
     * already handed out by getBigDatas therefore sees the new bytes, and imageChanged is left
     * unchanged.
     */
    public void setImage( byte[] image ) {
        this.image.setDataAsByteArray(image);
    }

    public Boolean getImageChanged() {
        return imageChanged;
    }

    public void setImageChanged(Boolean imageChanged) {
        this.imageChanged = imageChanged;
    }

    /**
     * Returns a fresh one-element array holding the image wrapper. Index 0 here pairs with index 0
     * of getBigDataColumns, so the two methods must list entries in the same order.
     */
    @Override
    public BigData[] getBigDatas() {
        return new BigData[] { image };
    }

    @Override
    public String[] getBigDataColumns() {
        return new String[]{COL_IMAGE};
    }

    /**
     * On the first call, loads every ObjectionHistoryDo whose objection column equals this
     * objection's id and keeps the collection. Later calls return the cached collection and ignore
     * the dao argument, so history rows written afterwards are not seen through this instance. A
     * null result from the dao is fetched again on the next call.
     */
    public Collection<ObjectionHistoryDo> getHistories( Dao dao ) {
        if (histories == null) {
            histories = dao.fetchChildrenByParentIds(ObjectionHistoryDo.class, ObjectionHistoryDo.COL_OBJECTION, getId());
        }
        return histories;
    }

}
