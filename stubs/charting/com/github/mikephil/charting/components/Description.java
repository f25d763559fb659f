// Small stand-in for the MPAndroidChart API the app uses, written for this project because the library isn't served here.
package com.github.mikephil.charting.components;

/**
 * Description of a chart. The app only switches it off, so it keeps no text and the chart draws
 * none.
 */
public class Description extends ComponentBase {
}
