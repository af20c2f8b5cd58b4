/*
 * Stand-in for MPAndroidChart's LineDataSet (the chart library is not served here): the entries of
 * one line and how LineChart draws them (its fields, read by LineChart).
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
    public final List<Entry> entries;
    public final String label;
    public int color = Color.rgb(140, 234, 255);
    public int fillColor = Color.rgb(140, 234, 255);
    public int circleColor = Color.rgb(140, 234, 255);
    public int highlightColor = Color.rgb(255, 187, 115);
    /** In dp. */
    public float lineWidth = 1f;
    public float circleSize = 4f;
    public float highlightLineWidth = 0.5f;
    public boolean drawCircles = true;
    public boolean drawFilled;
    public boolean drawValues = true;
    public boolean highlightEnabled = true;
    public boolean drawHorizontalHighlightIndicator = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setHighLightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * Any width is kept as given. The library clamps the line width to between 0.2 and 10 dp.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setCircleSize(float circleSize) {
        this.circleSize = circleSize;
    }

    public void setHighlightLineWidth(float highlightLineWidth) {
        this.highlightLineWidth = highlightLineWidth;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public void setDrawHorizontalHighlightIndicator(boolean drawHorizontalHighlightIndicator) {
        this.drawHorizontalHighlightIndicator = drawHorizontalHighlightIndicator;
    }
}
