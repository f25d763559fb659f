// Small stand-in for the MPAndroidChart API the app uses, written for this project because the library isn't served here.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a pie with the colours of their slices; entry i takes colour i modulo the number
 * of colours.
 */
public class PieDataSet {

    private final List<PieEntry> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private float sliceSpace;
    private float selectionShift;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<PieEntry>() : entries;
        this.label = label;
    }

    public void setColors(int... colors) {
        this.colors.clear();
        for(int color : colors) {
            this.colors.add(color);
        }
    }

    public List<Integer> getColors() {
        return colors;
    }

    public int getColor(int index) {
        return colors.isEmpty() ? 0xFF808080 : colors.get(index % colors.size());
    }

    /**
     * @param sliceSpace gap between two slices in dp
     */
    public void setSliceSpace(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /**
     * @param selectionShift how far (dp) a highlighted slice moves out; the pie leaves this much room
     */
    public void setSelectionShift(float selectionShift) {
        this.selectionShift = selectionShift;
    }

    public float getSelectionShift() {
        return selectionShift;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public PieEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public String getLabel() {
        return label;
    }
}
