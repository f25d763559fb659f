/*
 * Blinks a view by cycling its background through the given drawable resources, one per state.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import android.view.View;

public class BackgroundSwitchingBlinker extends Blinker {

    private View view;

    private int[] resIds;

    public BackgroundSwitchingBlinker(View view, long interval, int... resIds) {
        // The state count equals the number of resources, so each state passed to doBlink is a
        // valid index into resIds.
        super(interval, resIds.length);
        this.view = view;
        this.resIds = resIds;
    }

    @Override
    protected void doBlink(int state) {
        int resId = resIds[state];
        view.setBackgroundResource(resId);
    }

}
