package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.choose;

/**
 * Abstract element in a spinner
 */
public abstract class AbstractObjectSpinnerElement {

    /**
     * The string description for the element
     * @return the description string (non null; empty for an empty option)
     */
    @Override
    public abstract String toString();

}
