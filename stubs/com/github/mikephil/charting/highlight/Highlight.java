/*
 * Stand-in for MPAndroidChart's Highlight (the chart library is not served here): the picked x
 * index of a line.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int xIndex;
    private final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }
}
