/*
 * Represents one top-level objection cause row in objection_main_causes; AbstractObjectionCauseDo
 * handles the name, value, description and sort order, and this class lazily loads its
 * ObjectionSubCauseDo children through a Dao.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.Dao;
import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

import java.util.List;

public class ObjectionMainCauseDo extends AbstractObjectionCauseDo {

    public static final String       TABLENAME = "objection_main_causes";
    /**
     * These are the very stub array objects of AbstractObjectionCauseDo, not copies, so changing
     * an element here changes the stub as well.
     */
    public static final String       TYPES[]   = AbstractObjectionCauseDo.TYPES_STUB;
    public static final String       COLUMNS[] = AbstractObjectionCauseDo.COLUMNS_STUB;

    private List<ObjectionSubCauseDo> subCauses;

    public ObjectionMainCauseDo( String name, String value, String description, Integer sortOrder ) {
        super(name, value, description, sortOrder);
    }

    public ObjectionMainCauseDo( DecoratedCursor cursor ) {
        super(cursor);
    }

    /**
     * On the first call, fetches the sub-causes whose main_cause equals this id, ordered by
     * sort_order, and caches the list; later calls ignore the dao.
     */
    public List<ObjectionSubCauseDo> getSubCauses( Dao dao ) {
        if ( subCauses == null ) {
            subCauses = dao.fetchChildrenByParentIds(ObjectionSubCauseDo.class, ObjectionSubCauseDo.COL_MAIN_CAUSE, getId(), new String[] { "sort_order" } );
        }
        return subCauses;
    }

}
