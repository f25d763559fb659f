/*
 * Base for spinner elements that carry an associated object of type T plus Resources, so
 * subclasses can build their label text from both.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.choose;

import android.content.res.Resources;

public abstract class AbstractAsociatedObjectSpinnerElement<T> extends AbstractObjectSpinnerElement {

    private T t;
    private Resources resources;

    public AbstractAsociatedObjectSpinnerElement(T t, Resources resources) {
        this.t = t;
        this.resources = resources;
    }

    public T getT() {
        return t;
    }

    protected Resources getResources() {
        return resources;
    }
}
