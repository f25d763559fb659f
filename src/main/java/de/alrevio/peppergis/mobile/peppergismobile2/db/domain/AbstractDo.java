package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;

/**
 * Base of every row object. It holds the id of the "id" column; a new object has no id until the
 * dao saves it. Two objects are equal when they are of the same class and have the same id, so
 * rows loaded separately compare equal. Objects without an id are only equal to themselves.
 */
public abstract class AbstractDo {

    private Long id;

    protected AbstractDo() {
    }

    /**
     * Reads the id column; the subclass reads its own columns afterwards.
     */
    protected AbstractDo(DecoratedCursor cursor) {
        id = cursor.getLong("id");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || id == null || obj.getClass() != getClass()) {
            return false;
        }
        return id.equals(((AbstractDo) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
