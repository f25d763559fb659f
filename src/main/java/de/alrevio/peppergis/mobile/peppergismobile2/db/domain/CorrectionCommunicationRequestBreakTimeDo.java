/*
 * Maps one row of the correction_communication_request_break_time table: an Integer from/till pair
 * and the id of the owning correction request. Objects are built from values with a parent object,
 * or from a cursor row that yields only the parent id. The parent object is loaded lazily through
 * a Dao and cached. CorrectionCommunicationRequestDo loads these rows as its children, sorted by
 * from then till.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

public class CorrectionCommunicationRequestBreakTimeDo extends AbstractDo {
    
    public static final String TABLENAME                                  = "correction_communication_request_break_time";
    public static final String COL_FROM_TIME                              = "from_time";
    public static final String COL_TILL_TIME                              = "till_time";
    public static final String COL_CORRECTION_COMMUNICATION_REQUEST       = "correction_communication_request";

    /**
     * All four columns are INTEGER; entries here and in TYPES pair up by index.
     */
    public static final String[] COLUMNS = new String[] {
            "id",
            COL_FROM_TIME,
            COL_TILL_TIME,
            COL_CORRECTION_COMMUNICATION_REQUEST
    };
    public static final String[] TYPES = new String[] {
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER"
    };
    
    
    private Integer                               fromTime;
    
    private Integer                               tillTime;
    
    /**
     * The constructor and setter keep the id and the object in step; the cursor constructor fills
     * only the id.
     */
    private Long                                  correctionCommunicationRequestId;
    private CorrectionCommunicationRequestDo      correctionCommunicationRequest;
    
    
    
    public CorrectionCommunicationRequestBreakTimeDo(final Integer fromTime, final Integer tillTime, final CorrectionCommunicationRequestDo correctionCommunicationRequest) {
        super();
        this.fromTime                      = fromTime;
        this.tillTime                      = tillTime;
        this.correctionCommunicationRequest      = correctionCommunicationRequest;
        // The id is copied once from the parent, so a later change to the parent's id is not seen
        // here.
        this.correctionCommunicationRequestId    = (correctionCommunicationRequest == null ? null : correctionCommunicationRequest.getId());
    }
    
    public CorrectionCommunicationRequestBreakTimeDo(final DecoratedCursor cursor) {
        super(cursor);
        
        this.fromTime                             = cursor.getInteger(COL_FROM_TIME);
        this.tillTime                             = cursor.getInteger(COL_TILL_TIME);
        this.correctionCommunicationRequestId     = cursor.getLong(COL_CORRECTION_COMMUNICATION_REQUEST);
    }
    
    
    
    public Integer getFromTime() {
        return fromTime;
    }
    
    public void setFromTime(final Integer fromTime) {
        this.fromTime = fromTime;
    }
    
    public Integer getTillTime() {
        return tillTime;
    }
    
    public void setTillTime(final Integer tillTime) {
        this.tillTime = tillTime;
    }
    
    /**
     * Loads the parent on the first call when only the id is known and caches it; with a null id
     * it returns null without a query.
     */
    public CorrectionCommunicationRequestDo getCorrectionCommunicationRequest(final Dao dao) {
        if (this.correctionCommunicationRequest == null && this.correctionCommunicationRequestId != null) {
            this.correctionCommunicationRequest = dao.get(CorrectionCommunicationRequestDo.class, correctionCommunicationRequestId);
        }
        return correctionCommunicationRequest;
    }
    
    /**
     * Passing null clears both fields, so the getter then returns null without touching the Dao.
     */
    public void setCorrectionCommunicationRequest(final CorrectionCommunicationRequestDo correctionCommunicationRequest) {
        this.correctionCommunicationRequest   = correctionCommunicationRequest;
        this.correctionCommunicationRequestId = (correctionCommunicationRequest == null ? null : correctionCommunicationRequest.getId());
    }
}
