/*
 * Maps one row of the communication_message table: a date, title, status and external id, plus two
 * large values, text content and icon bytes, each held in a BigData. Objects are built from
 * application values or from a cursor row. Attachments are the rows of
 * communication_message_attachment whose communication_message column equals this message's id;
 * they are fetched once through a Dao and cached. getBigDatas and getBigDataColumns list both
 * large fields in the same order as their column names.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationMessageStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Collection;
import java.util.Date;

public final class CommunicationMessageDo extends AbstractDo implements FileReferencingDo {
    
    public static final String TABLENAME            = "communication_message";
    public static final String COL_DATE             = "date";
    public static final String COL_TITLE            = "title";
    public static final String COL_CONTENT          = "content";
    public static final String COL_STATUS           = "status";
    public static final String COL_EXTERNAL_ID      = "external_id";
    public static final String COL_ICON             = "icon";

    /**
     * Parallel to TYPES by index; the date goes into an INTEGER column while every other field is
     * TEXT.
     */
    public static final String[] COLUMNS = new String[] {
            "id",
            COL_DATE,
            COL_TITLE,
            COL_CONTENT,
            COL_STATUS,
            COL_EXTERNAL_ID,
            COL_ICON
    };
    public static final String[] TYPES = new String[] {
            "INTEGER",
            "INTEGER",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT",
            "TEXT"
    };
    
    
    private Date                       date;
    
    private String                     title;
    
    private BigData                    content;
    
    private CommunicationMessageStatus status;
    
    private String                     externalId;

    private BigData                    icon;

    /**
     * Null means not loaded yet; the first getAttachments call fills it.
     */
    private Collection<CommunicationMessageAttachmentDo> attachments;
    
    
    
    public CommunicationMessageDo(final InternalStorageHandler internalStorageHandler, final Date date, final String title, final String content, final CommunicationMessageStatus status, final String externalId, final byte[] iconFile) {
        super();
        this.date         = date;
        this.title        = title;
        // Content is passed as a String and the icon as bytes, so the getters read them back with
        // getDataAsString and getDataAsByteArray to match.
        this.content      = new BigData(internalStorageHandler, content);
        this.status       = status;
        this.externalId   = externalId;
        this.icon         = new BigData(internalStorageHandler, iconFile);
    }
    
    public CommunicationMessageDo(final DecoratedCursor cursor, final InternalStorageHandler handler) {
        super(cursor);

        this.date         = cursor.getDate(COL_DATE);
        this.title        = cursor.getString(COL_TITLE);
        this.content      = cursor.getBigdata(COL_CONTENT, handler);
        // The status is stored in a TEXT column and read back as the enum type through getEnum.
        this.status       = cursor.getEnum(CommunicationMessageStatus.class, COL_STATUS);
        this.externalId   = cursor.getString(COL_EXTERNAL_ID);
        this.icon         = cursor.getBigdata(COL_ICON, handler);
    }
    
    
    
    public Date getDate() {
        return date;
    }
    
    public void setDate(final Date date) {
        this.date = date;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(final String title) {
        this.title = title;
    }
    
    public String getContent() {
        return content.getDataAsString();
    }
    
    public void setContent(final String content) {
        // Updates the existing BigData in place, keeping the instance listed by getBigDatas
        // current.
        this.content.setDataAsString(content);
    }
    
    public byte[] getIcon() {
        return icon.getDataAsByteArray();
    }
    
    public void setIconFile(final byte[] icon) {
        // Also writes into the existing icon BigData instead of creating a new one.
        this.icon.setDataAsByteArray(icon);
    }
    
    public CommunicationMessageStatus getStatus() {
        return status;
    }
    
    public void setStatus(final CommunicationMessageStatus status) {
        this.status = status;
    }
    
    public String getExternalId() {
        return externalId;
    }
    
    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    @Override
    public BigData[] getBigDatas() {
        // Order must match getBigDataColumns: content at index 0, icon at index 1.
        return new BigData[] { this.content, this.icon };
    }

    @Override
    public String[] getBigDataColumns() {
        return new String[] { COL_CONTENT, COL_ICON };
    }

    /**
     * The query runs only while the cache is null; attachments stored after the first call are not
     * seen by this object.
     */
    public Collection<CommunicationMessageAttachmentDo> getAttachments(final Dao dao) {
        if (this.attachments == null) {
            this.attachments = dao.fetchChildrenByParentIds(CommunicationMessageAttachmentDo.class, CommunicationMessageAttachmentDo.COL_COMMUNICATION_MESSAGE, this.getId());
        }
        return attachments;
    }
}
