/*
 * Maps one row of the communication_message_attachment table to an object holding a name, a type
 * string, binary content and a link to its parent message. Objects come either from application
 * values through the byte-array constructor or from a stored row through the cursor constructor.
 * The content sits in a BigData built with the internal storage handler, and getBigDatas and
 * getBigDataColumns hand it out paired with its column name. The parent message is kept as an id
 * and loaded through a Dao only when first asked for.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

public final class CommunicationMessageAttachmentDo extends AbstractDo implements FileReferencingDo {
    
    public static final String TABLENAME                  = "communication_message_attachment";
    public static final String COL_NAME                   = "name";
    public static final String COL_CONTENT                = "content";
    public static final String COL_TYPE                   = "type";
    public static final String COL_COMMUNICATION_MESSAGE  = "communication_message";

    /**
     * COLUMNS and TYPES are parallel: entry i of TYPES is the SQL type of column i, so both arrays
     * must change together.
     */
    public static final String[] COLUMNS = new String[] {
            "id",
            COL_NAME,
            COL_CONTENT,
            COL_TYPE,
            COL_COMMUNICATION_MESSAGE
    };
    public static final String[] TYPES = new String[] {
            "INTEGER",
            "TEXT",
            "TEXT",
            "TEXT",
            "INTEGER"
    };
    
    
    private String                     name;
    
    private BigData                    content;
    
    private String                     type;
    
    /**
     * A row read from the cursor carries only this id; the object field stays null until
     * getCommunicationMessage loads it.
     */
    private Long                       communicationMessageId;
    private CommunicationMessageDo     communicationMessage;
    
    
    
    public CommunicationMessageAttachmentDo(InternalStorageHandler internalStorageHandler, String name, byte[] content, String type, CommunicationMessageDo communicationMessage) {
        super();
        this.name                 = name;
        this.content              = new BigData(internalStorageHandler, content);
        this.type                 = type;
        this.communicationMessage = communicationMessage;
        // The id is copied once here, so a later change to the parent's id is not seen unless
        // setCommunicationMessage is called again.
        this.communicationMessageId = (communicationMessage == null ? null : communicationMessage.getId());
    }
    
    public CommunicationMessageAttachmentDo(final DecoratedCursor cursor, final InternalStorageHandler handler) {
        super(cursor);

        this.name                 = cursor.getString(COL_NAME);
        this.content              = cursor.getBigdata(COL_CONTENT, handler);
        this.type                 = cursor.getString(COL_TYPE);
        // Only the id is read; the parent object is left null and loaded on demand.
        this.communicationMessageId = cursor.getLong(COL_COMMUNICATION_MESSAGE);
    }
    
    
    
    public String getName() {
        return name;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    public byte[] getContent() {
        return content.getDataAsByteArray();
    }
    
    public void setContent(byte[] content) {
        // Writes into the existing BigData rather than replacing it, so the instance returned by
        // getBigDatas carries the new bytes.
        this.content.setDataAsByteArray(content);
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(final String type) {
        this.type = type;
    }
    
    public void setCommunicationMessage(final CommunicationMessageDo communicationMessage) {
        this.communicationMessage = communicationMessage;
        this.communicationMessageId = communicationMessage == null ? null : communicationMessage.getId();
    }
    
    /**
     * On the first call with an id but no object, the parent is fetched and cached; later calls
     * return the cached object without asking the Dao, and a null id returns null without a query.
     */
    public CommunicationMessageDo getCommunicationMessage(final Dao dao) {
        if(this.communicationMessage == null && this.communicationMessageId != null) {
            this.communicationMessage = dao.get(CommunicationMessageDo.class, this.communicationMessageId);
        }
        return this.communicationMessage;
    }

    /**
     * Returns a fresh array each call; index 0 pairs with index 0 of getBigDataColumns.
     */
    @Override
    public BigData[] getBigDatas() {
        return new BigData[] { this.content };
    }

    @Override
    public String[] getBigDataColumns() {
        return new String[] { COL_CONTENT };
    }
}
