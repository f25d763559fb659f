// Small stand-in for the MPAndroidChart API the app uses, written for this project because the library isn't served here.
package com.github.mikephil.charting.animation;

/**
 * Easing curves a chart animation can follow.
 */
public class Easing {

    public enum EasingOption {
        EaseInOutCubic
    }
}
