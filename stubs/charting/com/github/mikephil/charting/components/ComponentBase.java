// Small stand-in for the MPAndroidChart API the app uses, written for this project because the library isn't served here.
package com.github.mikephil.charting.components;

/**
 * Part of a chart that can be switched on and off.
 */
public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
