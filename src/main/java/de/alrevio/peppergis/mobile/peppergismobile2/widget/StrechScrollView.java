/*
 * A ScrollView subclass that offers the four standard view constructors, so it can be created in
 * code or inflated from layout XML with attributes and styles. Its measuring keeps the size that
 * ScrollView computes, with no change of its own.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class StrechScrollView extends ScrollView
{
    public StrechScrollView(Context context) {
        super(context);
    }

    public StrechScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrechScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StrechScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        getParent();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
