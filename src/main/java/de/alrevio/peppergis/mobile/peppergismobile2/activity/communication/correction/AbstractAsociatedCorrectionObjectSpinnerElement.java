/*
 * Holds one associated value of type T plus Android Resources for a correction spinner entry;
 * subclasses still have to supply toString and can read resources through the protected getter.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.correction;

import android.content.res.Resources;

public abstract class AbstractAsociatedCorrectionObjectSpinnerElement<T> extends AbstractCorrectionObjectSpinnerElement {

	private T t;
	
	private Resources resources;
	
	/**
	 * Neither argument is checked, so a null value or Resources is stored as given.
	 */
	public AbstractAsociatedCorrectionObjectSpinnerElement(T t, Resources resources) {
		super();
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
