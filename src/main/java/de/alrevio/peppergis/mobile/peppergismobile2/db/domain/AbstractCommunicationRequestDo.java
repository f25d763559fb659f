/*
 * Holds the shared state of a request-and-response record and maps it to table columns. The first
 * constructor builds an unsaved object from plain values, and the second fills every field from a
 * DecoratedCursor row by column name. COLUMNS_STUB and TYPES_STUB give subclasses the shared
 * column list and its SQL types. The two comment texts sit in BigData wrappers tied to an
 * InternalStorageHandler, so their getters and setters go through those wrappers. getBigDatas and
 * getBigDataColumns expose the wrappers to FileReferencingDo callers.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.CommunicationRequest;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Date;

public abstract class AbstractCommunicationRequestDo extends AbstractDo
        implements CommunicationRequest, FileReferencingDo {
    
    public static final String COL_DATE = "date";
    public static final String COL_COMMENT = "comment";
    public static final String COL_STATUS = "status";
    public static final String COL_REQUEST_DATE = "request_date";
    public static final String COL_EXTERNAL_ID = "external_id";
    public static final String COL_RESPONSE_DATE = "response_date";
    public static final String COL_RESPONSE_USER_NAME = "response_user_name";
    public static final String COL_RESPONSE_COMMENT = "response_comment";
    public static final String COL_IS_COMMENT_HTML = "is_comment_html";

    /**
     * Parallel to TYPES_STUB: the column at index i has the type at index i, so the two arrays
     * must change together. The dates and the boolean flag are stored as INTEGER, and the two
     * comments as TEXT.
     */
    protected final static String[] COLUMNS_STUB = { "id", COL_DATE, COL_COMMENT, COL_STATUS, COL_REQUEST_DATE,
            COL_EXTERNAL_ID, COL_RESPONSE_DATE, COL_RESPONSE_USER_NAME, COL_RESPONSE_COMMENT, COL_IS_COMMENT_HTML };
    protected final static String[] TYPES_STUB = { "INTEGER", "INTEGER", "TEXT", "TEXT", "INTEGER", "TEXT",
            "INTEGER", "TEXT", "TEXT", "INTEGER" };
    
    
    private Date date;
    /**
     * Comment text lives in a BigData tied to an InternalStorageHandler rather than in a plain
     * String; responseComment is handled the same way.
     */
    private BigData comment;
    private CommunicationRequestStatus status;
    private Date requestDate;
    private String externalId;
    private Date responseDate;
    private String responseUserName;
    private BigData responseComment;
    private Boolean isCommentHtml;
    
    
    /**
     * Takes the comments as Strings and wraps each one in a new BigData, so both comment fields
     * are non-null after this constructor even when a null String is passed in.
     */
    public AbstractCommunicationRequestDo(final InternalStorageHandler internalStorageHandler, final Date pDate,
            final String pComment, final CommunicationRequestStatus pStatus, final Date pRequestDate,
            final String pExternalId, final Date pResponseDate, final String pResponseUserName,
            final String pResponseComment, final Boolean pIsCommentHtml) {

        date = pDate;
        comment = new BigData(internalStorageHandler, pComment);
        status = pStatus;
        requestDate = pRequestDate;
        externalId = pExternalId;
        responseDate = pResponseDate;
        responseUserName = pResponseUserName;
        responseComment = new BigData(internalStorageHandler, pResponseComment);
        isCommentHtml = pIsCommentHtml;
    }
    
    /**
     * Reads each field from the current cursor row by column name. The two comment columns go
     * through getBigdata so that they are bound to the given storage handler.
     */
    public AbstractCommunicationRequestDo(final DecoratedCursor pCursor, final InternalStorageHandler internalStorageHandler) {
        super(pCursor);

        date = pCursor.getDate(COL_DATE);
        comment = pCursor.getBigdata(COL_COMMENT, internalStorageHandler);
        status = pCursor.getEnum(CommunicationRequestStatus.class, COL_STATUS);
        requestDate = pCursor.getDate(COL_REQUEST_DATE);
        externalId = pCursor.getString(COL_EXTERNAL_ID);
        responseDate = pCursor.getDate(COL_RESPONSE_DATE);
        responseUserName = pCursor.getString(COL_RESPONSE_USER_NAME);
        responseComment = pCursor.getBigdata(COL_RESPONSE_COMMENT, internalStorageHandler);
        isCommentHtml = pCursor.getBoolean(COL_IS_COMMENT_HTML);
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String getComment() {
        return comment.getDataAsString();
    }

    /**
     * Updates the existing BigData in place instead of replacing it, so a wrapper handed out
     * earlier by getBigDatas still holds the current text.
     */
    @Override
    public void setComment(String comment) {
        this.comment.setDataAsString(comment);
    }

    @Override
    public CommunicationRequestStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(CommunicationRequestStatus status) {
        this.status = status;
    }

    @Override
    public Date getRequestDate() {
        return requestDate;
    }

    @Override
    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    @Override
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @Override
    public Date getResponseDate() {
        return responseDate;
    }

    @Override
    public void setResponseDate(Date responseDate) {
        this.responseDate = responseDate;
    }

    @Override
    public String getResponseUserName() {
        return responseUserName;
    }

    @Override
    public void setResponseUserName(String responseUserName) {
        this.responseUserName = responseUserName;
    }

    @Override
    public String getResponseComment() {
        return responseComment.getDataAsString();
    }

    /**
     * Same in-place update as setComment, so the second element of getBigDatas keeps pointing at
     * the live response text.
     */
    @Override
    public void setResponseComment(String responseComment) {
        this.responseComment.setDataAsString(responseComment);
    }

    @Override
    public Boolean getIsCommentHtml() {
        return isCommentHtml;
    }

    @Override
    public void setIsCommentHtml(Boolean isCommentHtml) {
        this.isCommentHtml = isCommentHtml;
    }
    
    /* (non-Javadoc)
     * @see de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo#getBigDatas()
     */
    @Override
    public BigData[] getBigDatas() {
        // Order matters: index 0 is comment and index 1 is responseComment, matching the column
        // names that getBigDataColumns returns at the same positions.
        return new BigData[] {comment, responseComment};
    }
    
    /* (non-Javadoc)
     * @see de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo#getBigDataColumns()
     */
    @Override
    public String[] getBigDataColumns() {
        // Must list the same columns in the same order as getBigDatas, since callers pair the two
        // arrays by index.
        return new String[] { COL_COMMENT, COL_RESPONSE_COMMENT };
    }
}
