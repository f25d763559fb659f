/*
 * Callback interface whose single method refresh receives an object of type T.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh;

public interface JobRefreshActivity<T> {

    void refresh(T refreshObject);

}
