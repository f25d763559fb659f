package de.alrevio.peppergis.mobile.peppergismobile2.util;

/**
 * An entry of a spinner: the value it stands for (may be null) and the label shown. Adapters show
 * toString(), which is the label.
 */
public class SpinnerElement {

    private final String value;
    private final String label;

    public SpinnerElement(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
