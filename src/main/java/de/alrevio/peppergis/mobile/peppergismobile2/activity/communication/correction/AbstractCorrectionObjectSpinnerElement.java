/*
 * Base for correction spinner entries that makes every concrete subclass implement its own
 * toString.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity.communication.correction;

public abstract class AbstractCorrectionObjectSpinnerElement {

	@Override
	public abstract String toString();

}
