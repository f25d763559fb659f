/*
 * Groups the views bound to one field with its bind type and an optional caption, which may be
 * null. StopUtil reads and writes only the first view, while toggles enable or hide every view and
 * the caption.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.stop;

import android.view.View;
import android.widget.TextView;

import java.util.List;

public class WidgetWrapper {
    private List<View> views;
    private BindType bindType;
    private TextView caption;

    public WidgetWrapper(final List<View> views, final BindType bindType, final TextView caption) {
        this.views = views;
        this.bindType = bindType;
        this.caption = caption;
    }

    public BindType getBindType() {
        return bindType;
    }

    public List<View> getViews() {
        return views;
    }

    public TextView getCaption() {
        return caption;
    }
}
