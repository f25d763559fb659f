// Small stand-in for the MPAndroidChart API the app uses, written for this project because the library isn't served here.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.Locale;

/**
 * Pie chart: one slice per entry, its angle proportional to the entry's value, starting at the top
 * and running clockwise, with a hole in the middle that holds the centre text.
 */
public class PieChart extends View {

    /** Radius of the hole in percent of the pie's radius. */
    private static final float HOLE_RADIUS_PERCENT = 50f;

    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint centerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private PieData data;
    private CharSequence centerText = "";
    private boolean drawEntryLabels = true;
    private boolean usePercentValues;
    private boolean drawMarkers = true;
    private float extraLeft;
    private float extraTop;
    private float extraRight;
    private float extraBottom;
    private float dragDecelerationFrictionCoef = 0.9f;
    private float transparentCircleRadius = 55f;
    private float centerTextRadiusPercent = 100f;
    private int holeColor = Color.WHITE;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        slicePaint.setStyle(Paint.Style.FILL);
        holePaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    /**
     * Markers are shown for a highlighted value; this chart highlights none, so the flag is only kept.
     */
    public void setDrawMarkers(boolean drawMarkers) {
        this.drawMarkers = drawMarkers;
    }

    /**
     * @param usePercentValues whether written values are each entry's share of the total in percent
     */
    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
        invalidate();
    }

    public void setCenterText(CharSequence centerText) {
        this.centerText = centerText == null ? "" : centerText;
        invalidate();
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    /**
     * @param drawEntryLabels whether each slice shows its entry's label
     */
    public void setDrawEntryLabels(boolean drawEntryLabels) {
        this.drawEntryLabels = drawEntryLabels;
        invalidate();
    }

    /**
     * Room (dp) kept free around the pie in addition to the padding.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
        invalidate();
    }

    /**
     * Friction for turning the pie by dragging; this chart does not turn, so the value is only kept.
     */
    public void setDragDecelerationFrictionCoef(float dragDecelerationFrictionCoef) {
        this.dragDecelerationFrictionCoef = dragDecelerationFrictionCoef;
    }

    /**
     * @param transparentCircleRadius radius in percent of the pie's radius of a half transparent ring
     *                                around the hole; one smaller than the hole stays hidden
     */
    public void setTransparentCircleRadius(float transparentCircleRadius) {
        this.transparentCircleRadius = transparentCircleRadius;
        invalidate();
    }

    /**
     * @param centerTextRadiusPercent width of the centre text in percent of the hole's diameter
     */
    public void setCenterTextRadiusPercent(float centerTextRadiusPercent) {
        this.centerTextRadiusPercent = centerTextRadiusPercent;
        invalidate();
    }

    public void setHoleColor(int holeColor) {
        this.holeColor = holeColor;
        invalidate();
    }

    /**
     * Draws the chart anew; the slices show at once rather than growing over the duration.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + extraLeft * density;
        float top = getPaddingTop() + extraTop * density;
        float width = getWidth() - left - getPaddingRight() - extraRight * density;
        float height = getHeight() - top - getPaddingBottom() - extraBottom * density;
        PieDataSet dataSet = data == null ? null : data.getDataSet();

        float radius = Math.min(width, height) / 2f - (dataSet == null ? 0 : dataSet.getSelectionShift() * density);
        if(radius <= 0) {
            return;
        }
        float centerX = left + width / 2f;
        float centerY = top + height / 2f;
        float holeRadius = radius * HOLE_RADIUS_PERCENT / 100f;

        if(dataSet != null) {
            drawSlices(canvas, dataSet, centerX, centerY, radius, holeRadius, density);
        }

        if(transparentCircleRadius > HOLE_RADIUS_PERCENT) {
            holePaint.setColor(holeColor);
            holePaint.setAlpha(100);
            canvas.drawCircle(centerX, centerY, radius * transparentCircleRadius / 100f, holePaint);
        }
        holePaint.setColor(holeColor);
        canvas.drawCircle(centerX, centerY, holeRadius, holePaint);

        if(dataSet != null) {
            drawSliceTexts(canvas, dataSet, centerX, centerY, (radius + holeRadius) / 2f);
        }
        drawCenterText(canvas, centerX, centerY, holeRadius);
    }

    private float getTotal(PieDataSet dataSet) {
        float total = 0;
        for(int i = 0; i < dataSet.getEntryCount(); i++) {
            total += Math.max(0, dataSet.getEntryForIndex(i).getValue());
        }
        return total;
    }

    private void drawSlices(Canvas canvas, PieDataSet dataSet, float centerX, float centerY, float radius, float holeRadius, float density) {
        float total = getTotal(dataSet);
        if(total <= 0) {
            return;
        }
        int visibleSlices = 0;
        for(int i = 0; i < dataSet.getEntryCount(); i++) {
            if(dataSet.getEntryForIndex(i).getValue() > 0) {
                visibleSlices++;
            }
        }
        // The gap is measured at the outer edge, so it is sliceSpace wide there.
        float gap = visibleSlices > 1 ? (float) Math.toDegrees(dataSet.getSliceSpace() * density / radius) : 0;

        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        float angle = -90f;
        for(int i = 0; i < dataSet.getEntryCount(); i++) {
            float value = dataSet.getEntryForIndex(i).getValue();
            if(value <= 0) {
                continue;
            }
            float sweep = value / total * 360f;
            slicePaint.setColor(dataSet.getColor(i));
            canvas.drawArc(oval, angle + gap / 2f, Math.max(0, sweep - gap), true, slicePaint);
            angle += sweep;
        }
    }

    private void drawSliceTexts(Canvas canvas, PieDataSet dataSet, float centerX, float centerY, float textRadius) {
        boolean drawValues = data.isDrawValues();
        float total = getTotal(dataSet);
        if(total <= 0 || (!drawEntryLabels && !drawValues)) {
            return;
        }
        float lineHeight = labelPaint.getFontSpacing();
        float angle = -90f;
        for(int i = 0; i < dataSet.getEntryCount(); i++) {
            PieEntry entry = dataSet.getEntryForIndex(i);
            if(entry.getValue() <= 0) {
                continue;
            }
            float sweep = entry.getValue() / total * 360f;
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = centerX + (float) (textRadius * Math.cos(middle));
            float y = centerY + (float) (textRadius * Math.sin(middle));
            angle += sweep;

            String label = drawEntryLabels && entry.getLabel() != null ? entry.getLabel() : null;
            String value = null;
            if(drawValues) {
                float shown = usePercentValues ? entry.getValue() / total * 100f : entry.getValue();
                value = String.format(Locale.getDefault(), "%.1f", shown) + (usePercentValues ? " %" : "");
            }
            // One line sits on the slice's middle; two lines sit above and below it.
            float baseline = y - (labelPaint.ascent() + labelPaint.descent()) / 2f;
            if(label != null && value != null) {
                canvas.drawText(label, x, baseline - lineHeight / 2f, labelPaint);
                canvas.drawText(value, x, baseline + lineHeight / 2f, labelPaint);
            } else if(label != null || value != null) {
                canvas.drawText(label != null ? label : value, x, baseline, labelPaint);
            }
        }
    }

    private void drawCenterText(Canvas canvas, float centerX, float centerY, float holeRadius) {
        int textWidth = (int) (holeRadius * 2f * centerTextRadiusPercent / 100f);
        if(centerText.length() == 0 || textWidth <= 0) {
            return;
        }
        StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), centerTextPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        canvas.save();
        canvas.translate(centerX - textWidth / 2f, centerY - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
