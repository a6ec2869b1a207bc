/*
 * Stand-in for MPAndroidChart (see ComponentBase). The chart description; this stand-in draws none.
 */
package com.github.mikephil.charting.components;

/**
 * Only the on/off switch, while MPAndroidChart's description also holds its text and position.
 */
public class Description extends ComponentBase {

}
