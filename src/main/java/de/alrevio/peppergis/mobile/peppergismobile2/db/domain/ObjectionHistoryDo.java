/*
 * Holds one history entry of an objection from objection_histories: an external id and version, a
 * date, a status enum, a description, cause and sub-cause values, a transmitted flag and the
 * owning objection. The owner is kept two ways. objectionId is the foreign key, stored and read
 * from the cursor. The ObjectionDo itself is loaded lazily through a Dao by getObjection. The
 * value constructor and setObjection keep the key in step with the object they are given.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.ObjectionHistoryStatus;

import java.util.Date;

public class ObjectionHistoryDo extends AbstractDo {

    public static final String       TABLENAME            = "objection_histories";
    public static final String       COL_EXTERNAL_ID      = "external_id";
    public static final String       COL_EXTERNAL_VERSION = "external_version";
    public static final String       COL_DATE             = "date";
    public static final String       COL_STATUS           = "status";
    public static final String       COL_DESCRIPTION      = "description";
    public static final String       COL_CAUSE_VALUE      = "cause_value";
    public static final String       COL_SUB_CAUSE_VALUE  = "sub_cause_value";
    public static final String       COL_OBJECTION        = "objection";
    public static final String       COL_TRANSMITTED      = "transmitted";
    /**
     * These are hand-written parallel arrays: TYPES[i] is the SQL type of COLUMNS[i]. Both hold
     * ten entries with id first, so a new column must go into both at the same index. The date and
     * the transmitted flag are INTEGER columns, and the status enum is TEXT.
     */
    public static final String       TYPES[]              = new String[] { "INTEGER", "INTEGER", "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER", "INTEGER" };
    public static final String       COLUMNS[]            = new String[] { "id",
            ObjectionHistoryDo.COL_EXTERNAL_ID, ObjectionHistoryDo.COL_EXTERNAL_VERSION, ObjectionHistoryDo.COL_DATE, ObjectionHistoryDo.COL_STATUS,
            ObjectionHistoryDo.COL_DESCRIPTION, ObjectionHistoryDo.COL_CAUSE_VALUE, ObjectionHistoryDo.COL_SUB_CAUSE_VALUE,
            ObjectionHistoryDo.COL_OBJECTION, ObjectionHistoryDo.COL_TRANSMITTED                                                        };

    private Long                     externalId;
    private Integer                  externalVersion;
    private Date                     date;
    private ObjectionHistoryStatus   status;
    private String                   description;
    private String                   causeValue;
    private String                   subCauseValue;
    /**
     * Foreign key written to the objection column; ObjectionDo.getHistories matches on this column
     * to find an objection's entries.
     */
    private Long                     objectionId;
    private Boolean transmitted;

    /**
     * Loaded owner. It stays null after the cursor constructor until getObjection fetches it.
     */
    private ObjectionDo              objection;

    public ObjectionHistoryDo( Long externalId, Integer externalVersion, Date date, ObjectionHistoryStatus status, String description,
            String causeValue, String subCauseValue, ObjectionDo objection, Boolean transmitted ) {
        super();
        this.externalId = externalId;
        this.externalVersion = externalVersion;
        this.date = date;
        this.status = status;
        this.description = description;
        this.causeValue = causeValue;
        this.subCauseValue = subCauseValue;
        this.objection = objection;
        // The id is read once, here; a null objection leaves the foreign key null as well.
        this.objectionId = objection == null ? null : objection.getId();
        this.transmitted = transmitted;
    }

    public ObjectionHistoryDo( DecoratedCursor cursor ) {
        super(cursor);

        this.externalId = cursor.getLong( COL_EXTERNAL_ID );
        this.externalVersion = cursor.getInteger( COL_EXTERNAL_VERSION );
        this.date = cursor.getDate( COL_DATE );
        this.status = cursor.getEnum( ObjectionHistoryStatus.class, COL_STATUS );
        this.description = cursor.getString( COL_DESCRIPTION );
        this.causeValue = cursor.getString( COL_CAUSE_VALUE );
        this.subCauseValue = cursor.getString( COL_SUB_CAUSE_VALUE );
        // Only the key is read; the owning ObjectionDo stays unloaded until requested.
        this.objectionId = cursor.getLong( COL_OBJECTION );
        this.transmitted = cursor.getBoolean( COL_TRANSMITTED );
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

    public Date getDate() {
        return date;
    }

    public void setDate( Date date ) {
        this.date = date;
    }

    public ObjectionHistoryStatus getStatus() {
        return status;
    }

    public void setStatus( ObjectionHistoryStatus status ) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public String getCauseValue() {
        return causeValue;
    }

    public void setCauseValue( String causeValue ) {
        this.causeValue = causeValue;
    }

    public String getSubCauseValue() {
        return subCauseValue;
    }

    public void setSubCauseValue( String subCauseValue ) {
        this.subCauseValue = subCauseValue;
    }

    public Boolean getTransmitted() {
        return transmitted;
    }

    public void setTransmitted( Boolean transmitted ) {
        this.transmitted = transmitted;
    }

    /**
     * When no owner is cached but a key is known, fetches the ObjectionDo by objectionId and
     * caches it. With no key it returns null. Once an owner is cached the dao argument is no
     * longer used.
     */
    public ObjectionDo getObjection( Dao dao ) {
        if ( objection == null && objectionId != null ) {
            objection = dao.get( ObjectionDo.class, objectionId );
        }
        return objection;
    }

    /**
     * Sets the object and the key together so the stored key matches the object; passing null
     * clears both.
     */
    public void setObjection( ObjectionDo objection ) {
        this.objection = objection;
        this.objectionId = objection == null ? null : objection.getId();
    }

    public Long getObjectionId() {
        return objectionId;
    }
}
