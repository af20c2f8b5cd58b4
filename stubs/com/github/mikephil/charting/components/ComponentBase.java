/*
 * Stand-in for MPAndroidChart's chart components (the chart library is not served here): an axis
 * or the legend. The stand-in LineChart draws no axes and no legend, so only the switch is kept.
 */
package com.github.mikephil.charting.components;

public class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
