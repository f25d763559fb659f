/*
 * A persisted record for an equipment request, adding three values to the communication request
 * fields that come from the parent class: a loan object id, an amount and a pickup flag. Both
 * constructors hand the shared fields to the parent and then set the three extra fields, either
 * from arguments or from a cursor row. The static COLUMNS and TYPES arrays describe the table
 * layout as the parent's stub columns followed by the three new ones.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Date;

public class EquipmentCommunicationRequestDo extends AbstractCommunicationRequestDo {

    public static final String TABLENAME = "equipment_communication_requests";

    public static final String COL_LOAN_OBJECT_ID = "loan_object_id";
    public static final String COL_AMOUNT = "amount";
    public static final String COL_PICKUP = "pickup";

    /**
     * Sized for the inherited stub columns plus the three columns of this class, and filled in the
     * static block below. Because field initializers run in textual order before that block, the
     * array already exists when the block copies into it.
     */
    public static final String[] COLUMNS = new String[COLUMNS_STUB.length + 3];

    public static final String[] TYPES;

    static {
        // The stub columns come first and the three new names follow, so with n stub columns
        // loan_object_id lands at index n, amount at n+1 and pickup at n+2.
        System.arraycopy(COLUMNS_STUB, 0, COLUMNS, 0, COLUMNS_STUB.length);
        COLUMNS[COLUMNS_STUB.length] = COL_LOAN_OBJECT_ID;
        COLUMNS[COLUMNS_STUB.length + 1] = COL_AMOUNT;
        COLUMNS[COLUMNS_STUB.length + 2] = COL_PICKUP;

        // TYPES is built position by position in the same way as COLUMNS, so TYPES[i] is the SQL
        // type of COLUMNS[i]; a column added to one array must be added at the same index in the
        // other.
        TYPES = new String[TYPES_STUB.length + 3];
        System.arraycopy(TYPES_STUB, 0, TYPES, 0, TYPES_STUB.length);
        TYPES[TYPES_STUB.length] = "INTEGER";
        TYPES[TYPES_STUB.length + 1] = "INTEGER";
        // The Boolean pickup is stored as INTEGER too, and the cursor constructor reads it back
        // with getBoolean.
        TYPES[TYPES_STUB.length + 2] = "INTEGER";
    }

    private Long loanObjectId;
    private Integer amount;
    private Boolean pickup;


    public EquipmentCommunicationRequestDo(
            InternalStorageHandler internalStorageHandler,
            Date date, String comment, CommunicationRequestStatus status,
            Date requestDate, String externalId, Date responseDate, String responseUserName,
            String responseComment, Boolean isCommentHtml,
            Long loanObjectId, Integer amount, Boolean pickup) {
        super(internalStorageHandler, date, comment, status, requestDate, externalId, responseDate, responseUserName, responseComment, isCommentHtml);
        this.loanObjectId = loanObjectId;
        this.amount = amount;
        this.pickup = pickup;
    }

    /**
     * Rebuilds a record from a database row: the parent reads the stub columns first, then the
     * three extra columns are read by name.
     */
    public EquipmentCommunicationRequestDo(
            DecoratedCursor decoratedCursor,
            InternalStorageHandler internalStorageHandler) {
        super(decoratedCursor, internalStorageHandler);
        loanObjectId = decoratedCursor.getLong(COL_LOAN_OBJECT_ID);
        amount = decoratedCursor.getInteger(COL_AMOUNT);
        pickup = decoratedCursor.getBoolean(COL_PICKUP);
    }

    public Long getLoanObjectId() {
        return loanObjectId;
    }

    public void setLoanObjectId(Long loanObjectId) {
        this.loanObjectId = loanObjectId;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public Boolean getPickup() {
        return pickup;
    }

    public void setPickup(Boolean pickup) {
        this.pickup = pickup;
    }
}
