/*
 * Maps a row of stop_service_values: a key with a text value or a binary value, flags for binary
 * and transmitted, a version, and a link to its StopDo through the stop column. The binary value
 * lives in a BigData built with an InternalStorageHandler. getBigDatas and getBigDataColumns
 * expose it for FileReferencingDo handling. The stop and the StopServiceValueDistributionOrderDo
 * children are loaded lazily through a Dao passed to their getters and cached after the first
 * fetch.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.List;

public class StopServiceValueDo extends AbstractDo implements FileReferencingDo{

    public static final String TABLENAME = "stop_service_values";

    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";
    public static final String COL_BINARY_VALUE = "binary_value";
    public static final String COL_IS_BINARY = "is_binary";
    public static final String COL_TRANSMITTED = "transmitted";
    public static final String COL_STOP = "stop";
    public static final String COL_VERSION = "version";


    public static final String[] COLUMNS = {
            "id",
            COL_KEY,
            COL_VALUE,
            COL_BINARY_VALUE,
            COL_IS_BINARY,
            COL_TRANSMITTED,
            COL_STOP,
            COL_VERSION
    };
    /**
     * Parallel to COLUMNS. binary_value is declared TEXT and read back through
     * DecoratedCursor.getBigdata, and the two booleans are stored as INTEGER.
     */
    public static final String[] TYPES = {
            "INTEGER",
            "TEXT",
            "TEXT",
            "TEXT",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER"
    };

    private String key;
    private String value;
    /**
     * The binary value's getter and setter go straight to this object, so they rely on a
     * constructor having set it.
     */
    private BigData binaryValue;
    private Boolean isBinary;
    private Boolean transmitted;
    private Long stopId;
    private Integer version;
    private StopDo stop;

    /**
     * Null until getDistributionOrders first runs, then holds the cached result of that query.
     */
    private List<StopServiceValueDistributionOrderDo> distributionOrders;

    public StopServiceValueDo(InternalStorageHandler storageHandler,String key, String value, byte[] binaryValue, Boolean isBinary, Boolean transmitted, StopDo stop, Integer version) {
        super();
        this.key = key;
        this.value = value;
        // The raw bytes are wrapped in a BigData tied to the storage handler, and getBinaryValue
        // and setBinaryValue pass through to it.
        this.binaryValue = new BigData(storageHandler,binaryValue);
        this.isBinary = isBinary;
        this.transmitted = transmitted;
        this.stop = stop;
        this.stopId = (stop == null) ? null : stop.getId();
        this.version = version;
    }

    public StopServiceValueDo(DecoratedCursor data, InternalStorageHandler internalStorageHandler) {
        super(data);
        key = data.getString(COL_KEY);
        value = data.getString(COL_VALUE);
        // Unlike the other columns, binary_value needs the storage handler to build its BigData.
        binaryValue = data.getBigdata(COL_BINARY_VALUE,internalStorageHandler);
        isBinary = data.getBoolean(COL_IS_BINARY);
        transmitted = data.getBoolean(COL_TRANSMITTED);
        // Only the stop id is read; getStop loads the StopDo on demand.
        stopId = data.getLong(COL_STOP);
        version = data.getInteger(COL_VERSION);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public byte[] getBinaryValue() {
        return binaryValue.getDataAsByteArray();
    }

    public void setBinaryValue(byte[] binaryValue) {
        // Writes into the existing BigData rather than replacing it, so the instance returned by
        // getBigDatas keeps reflecting the current bytes.
        this.binaryValue.setDataAsByteArray(binaryValue);
    }

    public Boolean getIsBinary() {
        return isBinary;
    }

    public void setIsBinary(Boolean isBinary) {
        this.isBinary = isBinary;
    }

    public Boolean getTransmitted() {
        return transmitted;
    }

    public void setTransmitted(Boolean transmitted) {
        this.transmitted = transmitted;
    }

    public StopDo getStop(Dao dao) {
        // Loads once and caches the stop. With no stop id, the result is null and no Dao call is
        // made.
        if (stop == null && stopId != null) {
            stop = dao.get(StopDo.class, stopId);
        }
        return stop;
    }

    public void setStop(StopDo stop) {
        this.stop = stop;
        this.stopId = (stop == null) ? null : stop.getId();
    }

    public Long getStopId() {
        return stopId;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getVersion() {
        return version;
    }

    @Override
    public BigData[] getBigDatas() {
        // Must line up by index with getBigDataColumns: element 0 here belongs to the binary_value
        // column.
        return new BigData[]{binaryValue};
    }

    @Override
    public String[] getBigDataColumns() {
        // This literal equals COL_BINARY_VALUE, and the two must stay the same if the column is
        // renamed.
        return new String[]{"binary_value"};
    }

    public List<StopServiceValueDistributionOrderDo> getDistributionOrders(Dao dao) {
        if (distributionOrders == null) {
            // Children are matched by their service_value column equal to this id and returned
            // ordered by sort_order. The list is then kept for later calls.
            Long id = getId();
            String[] sortColumns = {StopServiceValueDistributionOrderDo.COL_SORT_ORDER};
            distributionOrders = dao.fetchChildrenByParentIds(StopServiceValueDistributionOrderDo.class, StopServiceValueDistributionOrderDo.COL_SERVICE_VALUE, id, sortColumns);
        }
        return distributionOrders;
    }

}
