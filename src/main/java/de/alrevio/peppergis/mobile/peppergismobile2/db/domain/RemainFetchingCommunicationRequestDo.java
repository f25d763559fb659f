/*
 * Persists a communication request that adds an area, a layer and an amount text to the shared
 * request fields of AbstractCommunicationRequestDo. The table layout is the parent's stub columns
 * and types with three TEXT columns appended, and the static block builds it once. One constructor
 * takes every value directly and passes the shared ones to the parent. The other reads a row from
 * a DecoratedCursor: the parent reads its columns first, then the three added ones are read by
 * name.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.CommunicationRequestStatus;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Date;

public class RemainFetchingCommunicationRequestDo extends AbstractCommunicationRequestDo{
    public static final String TABLENAME = "remain_fetching_communication_requests";

    public static final String COL_AREA = "area";
    public static final String COL_LAYER = "layer";
    public static final String COL_AMOUNT_TEXT = "amount_text";

    /**
     * Sized three past the stub so the appended columns fit. COLUMNS and TYPES are parallel, with
     * TYPES[i] giving the type of COLUMNS[i].
     */
    public static final String[] COLUMNS = new String[COLUMNS_STUB.length + 3];
    public static final String[] TYPES = new String[TYPES_STUB.length + 3];

    static{
        // The stub entries are copied first so the added columns land after them. With a stub of
        // 12 entries, area is at index 12, layer at 13 and amount_text at 14. Adding a column
        // means growing both arrays and extending both index runs together.
        System.arraycopy(COLUMNS_STUB, 0, COLUMNS, 0, COLUMNS_STUB.length);
        COLUMNS[COLUMNS_STUB.length + 0] = COL_AREA;
        COLUMNS[COLUMNS_STUB.length + 1] = COL_LAYER;
        COLUMNS[COLUMNS_STUB.length + 2] = COL_AMOUNT_TEXT;

        System.arraycopy(TYPES_STUB, 0, TYPES, 0, TYPES_STUB.length);
        TYPES[TYPES_STUB.length + 0] = "TEXT";
        TYPES[TYPES_STUB.length + 1] = "TEXT";
        TYPES[TYPES_STUB.length + 2] = "TEXT";
    }

    private String area;
    private String layer;
    private String amountText;

    public RemainFetchingCommunicationRequestDo(InternalStorageHandler storageHandler, Date date, String comment,
            CommunicationRequestStatus status, Date requestDate, String externalId,
            Date responseDate, String responseUserName, String responseComment, Boolean isCommentHtml, String area, String layer,
            String amountText) {
        super(storageHandler, date, comment, status, requestDate, externalId,
                responseDate, responseUserName, responseComment, isCommentHtml);
        this.area = area;
        this.layer = layer;
        this.amountText = amountText;
    }

    public RemainFetchingCommunicationRequestDo(DecoratedCursor data, InternalStorageHandler internalStorageHandler) {
        super(data, internalStorageHandler);
        // The added columns are read by name, so their position in COLUMNS does not matter here.
        area = data.getString(COL_AREA);
        layer = data.getString(COL_LAYER);
        amountText = data.getString(COL_AMOUNT_TEXT);
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public String getAmountText() {
        return amountText;
    }

    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }
}
