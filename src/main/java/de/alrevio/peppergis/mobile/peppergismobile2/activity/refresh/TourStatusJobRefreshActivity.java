/*
 * Refresh callback whose payload type, TourStatusRefreshObject, declares no fields or methods.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.refresh;

public interface TourStatusJobRefreshActivity extends
        JobRefreshActivity<TourStatusJobRefreshActivity.TourStatusRefreshObject> {

    class TourStatusRefreshObject {

    }

}
