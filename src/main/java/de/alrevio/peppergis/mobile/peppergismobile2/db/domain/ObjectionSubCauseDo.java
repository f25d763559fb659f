/*
 * Represents one second-level objection cause row in objection_sub_causes, linked to its
 * ObjectionMainCauseDo by the main_cause key. The key is stored and read from the cursor, while
 * the main cause object is loaded lazily through a Dao and cached.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

public class ObjectionSubCauseDo extends AbstractObjectionCauseDo {

    public static final String       TABLENAME     = "objection_sub_causes";
    public static final String       COL_MAIN_CAUSE   = "main_cause";
    /**
     * Each array is one slot longer than its stub to make room for main_cause. The static block
     * below fills them, and it runs after these initializers because it comes later in the class.
     */
    public static final String       TYPES[]       = new String[AbstractObjectionCauseDo.TYPES_STUB.length + 1];
    public static final String       COLUMNS[]     = new String[AbstractObjectionCauseDo.COLUMNS_STUB.length + 1];

    static {
        System.arraycopy(AbstractObjectionCauseDo.COLUMNS_STUB, 0, ObjectionSubCauseDo.COLUMNS, 0, AbstractObjectionCauseDo.COLUMNS_STUB.length);
        // The extra column takes the last index: with a stub of n columns, COLUMNS[n] is
        // main_cause and TYPES[n] is INTEGER, which keeps the two arrays parallel.
        COLUMNS[AbstractObjectionCauseDo.COLUMNS_STUB.length] = ObjectionSubCauseDo.COL_MAIN_CAUSE;

        System.arraycopy(AbstractObjectionCauseDo.TYPES_STUB, 0, ObjectionSubCauseDo.TYPES, 0, AbstractObjectionCauseDo.TYPES_STUB.length);
        TYPES[AbstractObjectionCauseDo.TYPES_STUB.length] = "INTEGER";
    }

    private Long mainCauseId;

    private ObjectionMainCauseDo mainCause;

    public ObjectionSubCauseDo( String name, String value, String description, Integer sortOrder, ObjectionMainCauseDo mainCause ) {
        super(name, value, description, sortOrder);
        this.mainCause = mainCause;
        this.mainCauseId = mainCause == null ? null : mainCause.getId();
    }

    public ObjectionSubCauseDo( DecoratedCursor cursor ) {
        super(cursor);
        this.mainCauseId = cursor.getLong(ObjectionSubCauseDo.COL_MAIN_CAUSE);
    }


    /**
     * Loads the main cause by its key only when none is cached and a key exists, and returns null
     * when there is no key.
     */
    public ObjectionMainCauseDo getMainCause( Dao dao ) {
        if ( mainCause == null && mainCauseId != null ) {
            mainCause = dao.get( ObjectionMainCauseDo.class, mainCauseId);
        }
        return mainCause;
    }

    /**
     * Keeps object and key in step; null clears both.
     */
    public void setMainCause(ObjectionMainCauseDo mainCause) {
        this.mainCause = mainCause;
        this.mainCauseId = (mainCause == null) ? null : mainCause.getId();
    }

    public Long getMainCauseId() {
        return mainCauseId;
    }
}
