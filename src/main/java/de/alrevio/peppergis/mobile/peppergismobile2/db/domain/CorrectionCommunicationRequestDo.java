/*
 * Extends the shared communication request with the data of a correction: from/till Integers, tour
 * id and name, area, layer, delivery round and a list of break-time child rows. Its COLUMNS and
 * TYPES are built in static blocks by copying the parent's stub arrays and appending seven
 * entries, so the shared columns come first. Both constructors hand the shared fields to the
 * superclass and then set the seven fields of their own. Break times are loaded once through a
 * Dao, sorted, and cached.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Date;
import java.util.List;

public class CorrectionCommunicationRequestDo extends AbstractCommunicationRequestDo {
    
    public static final String TABLENAME                                     = "correction_communication_request";
    public static final String COL_FROM_TIME                                   = "from_time";
    public static final String COL_TILL_TIME                                   = "till_time";
    public static final String COL_TOUR_ID                                     = "tour_id";
    public static final String COL_TOUR_NAME                                   = "tour_name";
    public static final String COL_AREA                                        = "area";
    public static final String COL_LAYER                                       = "layer";
    public static final String COL_DELIVERY_ROUND                              = "delivery_round";
    
    public static final String[] COLUMNS;
    static {
        // The array is seven longer than the stub; each appended slot k must match slot k in
        // TYPES, e.g. COL_TOUR_ID at offset 2 pairs with "INTEGER" at offset 2. Adding a column
        // means raising both sevens and extending both blocks.
        COLUMNS = new String[COLUMNS_STUB.length + 7];
        System.arraycopy(COLUMNS_STUB, 0, COLUMNS, 0, COLUMNS_STUB.length);
        // With a stub of, say, 10 entries, from_time lands at index 10 and delivery_round at index
        // 16.
        COLUMNS[COLUMNS_STUB.length + 0] = COL_FROM_TIME;
        COLUMNS[COLUMNS_STUB.length + 1] = COL_TILL_TIME;
        COLUMNS[COLUMNS_STUB.length + 2] = COL_TOUR_ID;
        COLUMNS[COLUMNS_STUB.length + 3] = COL_TOUR_NAME;
        COLUMNS[COLUMNS_STUB.length + 4] = COL_AREA;
        COLUMNS[COLUMNS_STUB.length + 5] = COL_LAYER;
        COLUMNS[COLUMNS_STUB.length + 6] = COL_DELIVERY_ROUND;
    }
    
    public static final String[] TYPES;
    static {
        // From, till and tour id are INTEGER; tour name, area, layer and delivery round are TEXT,
        // in the same order as COLUMNS.
        TYPES = new String[TYPES_STUB.length + 7];
        System.arraycopy(TYPES_STUB, 0, TYPES, 0, TYPES_STUB.length);
        TYPES[TYPES_STUB.length + 0] = "INTEGER";
        TYPES[TYPES_STUB.length + 1] = "INTEGER";
        TYPES[TYPES_STUB.length + 2] = "INTEGER";
        TYPES[TYPES_STUB.length + 3] = "TEXT";
        TYPES[TYPES_STUB.length + 4] = "TEXT";
        TYPES[TYPES_STUB.length + 5] = "TEXT";
        TYPES[TYPES_STUB.length + 6] = "TEXT";
    }
    
    
    private Integer                                    fromTime;
    
    private Integer                                    tillTime;
    
    private Long                                       tourId;
    
    private String                                     tourName;
    
    private String                                     area;
    
    private String                                     layer;
    
    private String                                     deliveryRound;
    
    /**
     * Null until getCorrectionCommunicationRequestBreakTimes runs; after that it holds the cached
     * sorted list.
     */
    private List<CorrectionCommunicationRequestBreakTimeDo>  correctionCommunicationRequestBreakTimes;

    

    public CorrectionCommunicationRequestDo(final InternalStorageHandler internalStorageHandler, final Date date, final String comment, final CommunicationRequestStatus status, final Date requestDate, final String externalId, final Date responseDate, final String responseUserName, final String responseComment, final Boolean isCommentHtml, final Integer fromTime, final Integer tillTime, final Long tourId, final String tourName, final String area, final String layer, final String deliveryRound) {
        // The superclass stores the shared request fields; only the seven correction fields are
        // set here.
        super(internalStorageHandler, date, comment, status, requestDate, externalId, responseDate, responseUserName, responseComment, isCommentHtml);
        this.fromTime = fromTime;
        this.tillTime = tillTime;
        this.tourId = tourId;
        this.tourName = tourName;
        this.area = area;
        this.layer = layer;
        this.deliveryRound = deliveryRound;
    }
    
    public CorrectionCommunicationRequestDo(final DecoratedCursor cursor, final InternalStorageHandler handler) {
        // The superclass reads the shared columns from the cursor before the correction columns
        // are read below.
        super(cursor, handler);
        
        this.fromTime                    = cursor.getInteger(COL_FROM_TIME);
        this.tillTime                    = cursor.getInteger(COL_TILL_TIME);
        this.tourId                      = cursor.getLong(COL_TOUR_ID);
        this.tourName                    = cursor.getString(COL_TOUR_NAME);
        this.area                        = cursor.getString(COL_AREA);
        this.layer                       = cursor.getString(COL_LAYER);
        this.deliveryRound               = cursor.getString(COL_DELIVERY_ROUND);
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
    
    public Long getTourId() {
        return tourId;
    }
    
    public void setTourId(final Long tourId) {
        this.tourId = tourId;
    }
    
    public String getTourName() {
        return tourName;
    }
    
    public void setTourName(final String tourName) {
        this.tourName = tourName;
    }
    
    public String getArea() {
        return area;
    }
    
    public void setArea(final String area) {
        this.area = area;
    }
    
    public String getLayer() {
        return layer;
    }
    
    public void setLayer(final String layer) {
        this.layer = layer;
    }
    
    public String getDeliveryRound() {
        return deliveryRound;
    }
    
    public void setDeliveryRound(final String deliveryRound) {
        this.deliveryRound = deliveryRound;
    }

    /**
     * Runs the query only while the cache is null; later calls return the same list even if break
     * times were stored since.
     */
    public List<CorrectionCommunicationRequestBreakTimeDo> getCorrectionCommunicationRequestBreakTimes(final Dao dao) {
        if(this.correctionCommunicationRequestBreakTimes == null) {
            dao.fetchAll(CorrectionCommunicationRequestBreakTimeDo.class);
            final Long             parentId = this.getId();
            // Sorts by from and breaks ties by till, e.g. (60,120), (60,90), (100,110) come back
            // as (60,90), (60,120), (100,110).
            final String[]         sortBy   = { CorrectionCommunicationRequestBreakTimeDo.COL_FROM_TIME, CorrectionCommunicationRequestBreakTimeDo.COL_TILL_TIME };
            // Selects the break-time rows whose correction_communication_request column equals
            // this request's id.
            this.correctionCommunicationRequestBreakTimes = dao.fetchChildrenByParentIds(CorrectionCommunicationRequestBreakTimeDo.class, CorrectionCommunicationRequestBreakTimeDo.COL_CORRECTION_COMMUNICATION_REQUEST, parentId, sortBy);
        }
        return this.correctionCommunicationRequestBreakTimes;
    }
}
