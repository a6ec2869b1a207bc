/*
 * Stand-in for MPAndroidChart (see ComponentBase). The chart legend; this stand-in draws none.
 */
package com.github.mikephil.charting.components;

/**
 * Only the on/off switch, while MPAndroidChart's legend also holds layout and form settings.
 */
public class Legend extends ComponentBase {

}
