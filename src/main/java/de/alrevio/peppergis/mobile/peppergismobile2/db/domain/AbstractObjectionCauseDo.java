/*
 * Holds a name, value, description and sort order for a lookup record and maps them to table
 * columns. It is built either from given values or from a DecoratedCursor row read by column name,
 * and subclasses reuse the shared column and type lists.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

public abstract class AbstractObjectionCauseDo extends AbstractDo {
    
    public static final String COL_NAME = "name";
    public static final String COL_VALUE = "value";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_SORT_ORDER = "sort_order";

    /**
     * Parallel to TYPES_STUB, index by index: the three texts are TEXT, while id and sort_order
     * are INTEGER.
     */
    protected final static String[] COLUMNS_STUB = { "id", COL_NAME, COL_VALUE, COL_DESCRIPTION, COL_SORT_ORDER };
    
    protected final static String[] TYPES_STUB = { "INTEGER", "TEXT", "TEXT", "TEXT", "INTEGER" };
    
    private String name;
    private String value;
    private String description;
    /**
     * Boxed, like every field here, so a record can exist without a sort order.
     */
    private Integer sortOrder;
    
    public AbstractObjectionCauseDo(String pName, String pValue, String pDescription, Integer pSortOrder) {
        name = pName;
        value = pValue;
        description = pDescription;
        sortOrder = pSortOrder;
    }
    
    public AbstractObjectionCauseDo(DecoratedCursor pCursor) {
        super(pCursor);
        
        name = pCursor.getString(COL_NAME);
        value = pCursor.getString(COL_VALUE);
        description = pCursor.getString(COL_DESCRIPTION);
        // sort_order is read as an Integer to match its INTEGER column type.
        sortOrder = pCursor.getInteger(COL_SORT_ORDER);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
