/*
 * A persisted form record that keeps its form data as a BigData, plus a version number and an
 * external id. The byte array passes through BigData on the way in and out, and the stored form of
 * that data is handled through the InternalStorageHandler that both constructors take. Through
 * getBigDatas and getBigDataColumns the record tells other code which of its values is such large
 * data and which column it belongs to.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

public class FormDo extends AbstractDo implements FileReferencingDo {

    public static final String TABLENAME = "forms";
    public static final String COL_FORM_DATA = "form_data";
    public static final String COL_VERSION = "version";
    public static final String COL_EXTERNAL_ID = "external_id";

    /**
     * COLUMNS and TYPES are matched by index, so form_data is stored as TEXT and version and
     * external_id as INTEGER.
     */
    public static final String[] COLUMNS = new String[]{"id", COL_FORM_DATA, COL_VERSION, COL_EXTERNAL_ID};

    public static final String[] TYPES = new String[]{"INTEGER", "TEXT", "INTEGER", "INTEGER"};

    private BigData formData;

    private Integer version;

    private Long externalId;

    /**
     * Wraps the given bytes in a new BigData; unlike the row-reading constructor, this one passes
     * nothing to the parent.
     */
    public FormDo(InternalStorageHandler internalStorageHandler, byte[] formData, Integer version, Long externalId) {
        this.formData = new BigData(internalStorageHandler, formData);
        this.version = version;
        this.externalId = externalId;
    }

    public FormDo(DecoratedCursor decoratedCursor, InternalStorageHandler internalStorageHandler) {
        super(decoratedCursor);
        // The form data is read through the cursor's BigData accessor, which needs the storage
        // handler as well as the column name.
        this.formData = decoratedCursor.getBigdata(COL_FORM_DATA, internalStorageHandler);
        this.version = decoratedCursor.getInteger(COL_VERSION);
        this.externalId = decoratedCursor.getLong(COL_EXTERNAL_ID);
    }

    /**
     * Reads and writes go through the BigData object rather than a plain array held in this class.
     */
    public byte[] getFormData() {
        return formData.getDataAsByteArray();
    }

    public void setFormData(byte[] data) {
        formData.setDataAsByteArray(data);
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getExternalId() {
        return externalId;
    }

    public void setExternalId(Long externalId) {
        this.externalId = externalId;
    }

    /**
     * Returns a one-element array that lines up by index with getBigDataColumns, so the formData
     * entry pairs with the form_data column; both methods must list their entries in the same
     * order.
     */
    @Override
    public BigData[] getBigDatas() {
        return new BigData[]{formData};
    }

    @Override
    public String[] getBigDataColumns() {
        return new String[]{COL_FORM_DATA};
    }
}
