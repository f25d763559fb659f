// Small stand-in for the MPAndroidChart API the app uses, written for this project because the library isn't served here.
package com.github.mikephil.charting.data;

/**
 * One slice of a pie: its value and the label drawn on it.
 */
public class PieEntry {

    private final float value;
    private final String label;

    public PieEntry(float value, String label) {
        this.value = value;
        this.label = label;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
