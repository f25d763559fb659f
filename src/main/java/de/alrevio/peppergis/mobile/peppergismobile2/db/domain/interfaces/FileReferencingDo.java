/*
 * Lets an object expose its BigData values together with the names of their columns.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;

public interface FileReferencingDo {

    public BigData[] getBigDatas();
    public String[] getBigDataColumns();
}
