/*
 * Extends the request record with a till date stored in its own till_date column. Its static block
 * builds new column and type arrays that repeat the parent's entries and append the new column.
 * Both constructors defer to the parent before setting tillDate.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Date;

public abstract class AbstractFromTillDateCommunicationRequestDo
    extends AbstractCommunicationRequestDo {

    public static final String COL_TILL_DATE = "till_date";

    /**
     * Hides the parent's COLUMNS_STUB, so subclasses that name COLUMNS_STUB get this longer array.
     * For example, the parent's 10 names are copied to indexes 0 to 9, and till_date lands at
     * index 10.
     */
    protected final static String[] COLUMNS_STUB = new String[AbstractCommunicationRequestDo.COLUMNS_STUB.length + 1];
    protected final static String[] TYPES_STUB = new String[AbstractCommunicationRequestDo.TYPES_STUB.length + 1];
    
    static {
        System.arraycopy(AbstractCommunicationRequestDo.COLUMNS_STUB, 0, COLUMNS_STUB, 0, AbstractCommunicationRequestDo.COLUMNS_STUB.length);
        System.arraycopy(AbstractCommunicationRequestDo.TYPES_STUB, 0, TYPES_STUB, 0, AbstractCommunicationRequestDo.TYPES_STUB.length);
        
        // The copy leaves the last slot empty. Filling it here keeps the column and type arrays
        // the same length and aligned by index.
        COLUMNS_STUB[COLUMNS_STUB.length -1] = COL_TILL_DATE;
        TYPES_STUB[TYPES_STUB.length - 1] = "INTEGER";
    }
    
    private Date tillDate;
    
    public AbstractFromTillDateCommunicationRequestDo(InternalStorageHandler internalStorageHandler, Date pDate,
            String pComment, CommunicationRequestStatus pStatus, Date pRequestDate, String pExternalId,
            Date pResponseDate, String pResponseUserName, String pResponseComment, Boolean pIsCommentHtml,
            Date pTillDate) {
        
        super(internalStorageHandler, pDate, pComment, pStatus, pRequestDate, pExternalId, pResponseDate,
                pResponseUserName, pResponseComment, pIsCommentHtml);
        
        tillDate = pTillDate;
    }
    
    public AbstractFromTillDateCommunicationRequestDo(DecoratedCursor pCursor, InternalStorageHandler internalStorageHandler) {
        super(pCursor, internalStorageHandler);
        
        tillDate = pCursor.getDate(COL_TILL_DATE);
    }

    public Date getTillDate() {
        return tillDate;
    }

    public void setTillDate(Date tillDate) {
        this.tillDate = tillDate;
    }

}
