/*
 * Maps a row of stop_service_value_distribution_order: an entry with an order number, a name and a
 * sort position, belonging to one StopServiceValueDo through the service_value column. It keeps
 * the foreign key and an optionally loaded parent side by side. The direct constructor and setStop
 * update both. A cursor-built object holds only the id until getServiceValue fetches the parent
 * through the Dao, and StopServiceValueDo lists these entries ordered by sort_order.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

public class StopServiceValueDistributionOrderDo extends AbstractDo {

    public static final String TABLENAME = "stop_service_value_distribution_order";

    public static final String COL_DISTRIBUTION_ORDER_ID = "distribution_order_id";
    public static final String COL_ORDER_NUMBER = "order_number";
    public static final String COL_NAME = "name";
    public static final String COL_SERVICE_VALUE = "service_value";
    public static final String COL_SORT_ORDER = "sort_order";

    public static final String[] COLUMNS = {
            "id",
            COL_DISTRIBUTION_ORDER_ID,
            COL_ORDER_NUMBER,
            COL_NAME,
            COL_SERVICE_VALUE,
            COL_SORT_ORDER
    };
    /**
     * Parallel to COLUMNS: the distribution order id, the service value link and the sort order
     * are INTEGER, while the order number and the name are TEXT.
     */
    public static final String[] TYPES = {
            "INTEGER",
            "INTEGER",
            "TEXT",
            "TEXT",
            "INTEGER",
            "INTEGER"
    };

    /**
     * Stored in distribution_order_id as a plain Long; unlike the service value, no object is
     * loaded for it here.
     */
    private Long distributionOrderId;
    private String orderNumber;
    private String name;
    /**
     * Foreign key to the owning StopServiceValueDo, written to service_value.
     */
    private Long serviceValueId;
    private Integer sortOrder;

    private StopServiceValueDo serviceValue;

    public StopServiceValueDistributionOrderDo(Long distributionOrderId, String orderNumber, String name, StopServiceValueDo serviceValue, Integer sortOrder) {
        super();
        this.distributionOrderId = distributionOrderId;
        this.orderNumber = orderNumber;
        this.name = name;
        this.serviceValue = serviceValue;
        // Taken from the given service value at construction, and null when none is given.
        serviceValueId = (serviceValue == null) ? null : serviceValue.getId();
        this.sortOrder = sortOrder;
    }

    public StopServiceValueDistributionOrderDo(DecoratedCursor data) {
        super(data);
        distributionOrderId = data.getLong(COL_DISTRIBUTION_ORDER_ID);
        orderNumber = data.getString(COL_ORDER_NUMBER);
        name = data.getString(COL_NAME);
        // Only the key is read; serviceValue stays null until getServiceValue loads it.
        serviceValueId = data.getLong(COL_SERVICE_VALUE);
        sortOrder = data.getInteger(COL_SORT_ORDER);
    }

    public Long getDistributionOrderId() {
        return distributionOrderId;
    }

    public void setDistributionOrderId(Long distributionOrderId) {
        this.distributionOrderId = distributionOrderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public StopServiceValueDo getServiceValue(Dao dao) {
        // Fetches once and caches the result. With no id, the result is null and the Dao is not
        // used.
        if (serviceValue == null && serviceValueId != null) {
            serviceValue = dao.get(StopServiceValueDo.class, serviceValueId);
        }
        return serviceValue;
    }

    /**
     * Sets the service value and its id together so the two never disagree; passing null clears
     * both.
     */
    public void setStop(StopServiceValueDo stop) {
        this.serviceValue = stop;
        this.serviceValueId = (stop == null) ? null : stop.getId();
    }

    public Long getServiceValueId() {
        return serviceValueId;
    }

}
