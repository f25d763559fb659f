/*
 * Adds nothing to AbstractBackActivity and serves as the common base of the registration screens.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.activity;

public abstract class AbstractRegistrationActivity extends AbstractBackActivity {
}
