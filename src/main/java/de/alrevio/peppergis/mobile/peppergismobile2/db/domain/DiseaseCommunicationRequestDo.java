/*
 * Extends the from/till-date request type with one large field, a disability certification held as
 * a BigData. The static blocks append its column, typed TEXT, to the parent's stubs. Constructors
 * let the superclass set the shared fields and then set the certificate. getBigDatas and
 * getBigDataColumns extend the parent's arrays by one entry at the end, keeping both lists paired
 * by index.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Date;

public class DiseaseCommunicationRequestDo extends AbstractFromTillDateCommunicationRequestDo implements FileReferencingDo {

    public static final String TABLENAME                                      = "disease_communication_request";
    public static final String COL_DISABILITY_CERTIFICATION                   = "disability_certification";

    public static final String[] COLUMNS;
    static {
        // One slot longer than the stub; the certificate column goes last, matching the TEXT entry
        // added to TYPES.
        COLUMNS = new String[COLUMNS_STUB.length + 1];
        System.arraycopy(COLUMNS_STUB, 0, COLUMNS, 0, COLUMNS_STUB.length);
        COLUMNS[COLUMNS_STUB.length + 0] = COL_DISABILITY_CERTIFICATION;
    }

    public static final String[] TYPES;
    static {
        TYPES = new String[TYPES_STUB.length + 1];
        System.arraycopy(TYPES_STUB, 0, TYPES, 0, TYPES_STUB.length);
        TYPES[TYPES_STUB.length + 0] = "TEXT";
    }
    
    
    private BigData                    disabilityCertification;
    
    
    public DiseaseCommunicationRequestDo(InternalStorageHandler internalStorageHandler, Date date, String comment, CommunicationRequestStatus status, Date requestDate, String externalId, Date responseDate, String responseUserName, String responseComment, Boolean isCommentHtml, Date tillDate, byte[] disabilityCertification) {
        super(internalStorageHandler, date, comment, status, requestDate,
                externalId, responseDate, responseUserName, responseComment, isCommentHtml, tillDate);
        // The certificate bytes are wrapped with the same storage handler as the shared fields.
        this.disabilityCertification = new BigData(internalStorageHandler, disabilityCertification);
    }
    
    public DiseaseCommunicationRequestDo(final DecoratedCursor cursor, final InternalStorageHandler handler) {
        super(cursor, handler);
        
        this.disabilityCertification = cursor.getBigdata(COL_DISABILITY_CERTIFICATION, handler);
    }
    
    
    public byte[] getDisabilityCertification() {
        return disabilityCertification.getDataAsByteArray();
    }
    
    public void setDisabilityCertification(final byte[] disabilityCertification) {
        // Writes into the existing BigData, so the instance appended by getBigDatas stays current.
        this.disabilityCertification.setDataAsByteArray(disabilityCertification);
    }
    
    @Override
    public BigData[] getBigDatas() {
        // If the parent returns [a, b], the result is [a, b, certificate]; getBigDataColumns
        // appends disability_certification at the same index 2, so data and column stay paired.
        final BigData[] result = super.getBigDatas();
        BigData[] concatenated = new BigData[result.length + 1];
        System.arraycopy(result, 0, concatenated, 0, result.length);
        concatenated[result.length] = this.disabilityCertification;
        return concatenated;
    }

    @Override
    public String[] getBigDataColumns() {
        // Built the same way as getBigDatas, so both overrides must append in the same position if
        // more fields are added.
        final String[] result = super.getBigDataColumns();
        final String[] concatenated = new String[result.length + 1];
        System.arraycopy(result, 0, concatenated, 0, result.length);
        concatenated[result.length] = COL_DISABILITY_CERTIFICATION;
        return concatenated;
    }
}
