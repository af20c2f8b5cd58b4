/*
 * Stand-in for MPAndroidChart's LineChart (the chart library is not served here): a view that
 * draws its lines plainly over the x labels' slots, scaled to the values, with their fill,
 * circles, values and highlight. A tap picks the nearest value of a line that may be highlighted,
 * or clears the pick, and then clicks the view. It draws no axes and no legend, and it neither
 * zooms nor drags.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private final ComponentBase xAxis = new ComponentBase();
    private final ComponentBase axisLeft = new ComponentBase();
    private final ComponentBase axisRight = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private boolean drawGridBackground = true;
    private String description = "";
    private OnChartValueSelectedListener listener;
    /** The picked x index and its line, or -1. */
    private int highlightX = -1;
    private int highlightSet = -1;
    /** The share of the x slots drawn, below 1 while animateX runs. */
    private float phaseX = 1f;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * density);
    }

    public void setData(LineData data) {
        this.data = data;
        highlightX = -1;
        invalidate();
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public ComponentBase getXAxis() {
        return xAxis;
    }

    public ComponentBase getAxisLeft() {
        return axisLeft;
    }

    public ComponentBase getAxisRight() {
        return axisRight;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Draws the lines from left to right over the given milliseconds. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float pad() {
        return 8 * density;
    }

    private int slots() {
        return data == null ? 0 : data.getXVals().size();
    }

    private float xOf(int index) {
        float width = getWidth() - 2 * pad();
        return slots() < 2 ? getWidth() / 2f : pad() + width * index / (slots() - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawGridBackground) {
            canvas.drawColor(Color.rgb(240, 240, 240));
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        if (description != null && !description.isEmpty()) {
            canvas.drawText(description, getWidth() - pad() - paint.measureText(description),
                    getHeight() - pad(), paint);
        }
        if (data == null) {
            return;
        }
        float min = 0;
        float max = 0;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.entries) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        float range = max > min ? max - min : 1;
        float top = pad();
        float bottom = getHeight() - pad();
        float lastSlot = (slots() - 1) * phaseX;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            LineDataSet set = data.getDataSets().get(s);
            Path line = new Path();
            float firstX = 0;
            float lastX = 0;
            int drawn = 0;
            for (Entry e : set.entries) {
                if (e.getXIndex() > lastSlot) {
                    continue;
                }
                float x = xOf(e.getXIndex());
                float y = bottom - (e.getVal() - min) / range * (bottom - top);
                if (drawn++ == 0) {
                    line.moveTo(x, y);
                    firstX = x;
                } else {
                    line.lineTo(x, y);
                }
                lastX = x;
                // Circles, values and the highlight lines reach the canvas before this line's fill
                // and stroke, so the fill and line are drawn over them. The library draws the
                // highlight, circles and values after the lines.
                if (set.drawCircles) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.circleColor);
                    canvas.drawCircle(x, y, set.circleSize * density, paint);
                }
                if (set.drawValues) {
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(String.valueOf((int) e.getVal()), x, y - 4 * density, paint);
                }
                if (s == highlightSet && e.getXIndex() == highlightX) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(set.highlightColor);
                    paint.setStrokeWidth(set.highlightLineWidth * density);
                    canvas.drawLine(x, top, x, bottom, paint);
                    if (set.drawHorizontalHighlightIndicator) {
                        canvas.drawLine(pad(), y, getWidth() - pad(), y, paint);
                    }
                }
            }
            if (drawn == 0) {
                continue;
            }
            if (set.drawFilled) {
                Path fill = new Path(line);
                fill.lineTo(lastX, bottom);
                fill.lineTo(firstX, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                // The fill is painted at the colour's own alpha, so the default opaque colour
                // hides what lies under it. The library lays the fill at an alpha of 85 by
                // default.
                paint.setColor(set.fillColor);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.color);
            paint.setStrokeWidth(set.lineWidth * density);
            canvas.drawPath(line, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            pick(event.getX());
            performClick();
        }
        return true;
    }

    /** Highlights the value nearest to x, or clears the highlight when it is picked again. */
    private void pick(float x) {
        if (slots() == 0) {
            return;
        }
        float step = slots() < 2 ? 1 : (getWidth() - 2 * pad()) / (slots() - 1);
        int index = Math.max(0, Math.min(slots() - 1, Math.round((x - pad()) / step)));
        // Takes the first line, in list order, that may be highlighted and has an entry at the
        // tapped x index, however high the tap was. The library picks the entry nearest to the
        // touch point.
        for (int s = 0; s < data.getDataSets().size(); s++) {
            LineDataSet set = data.getDataSets().get(s);
            for (Entry e : set.entries) {
                if (e.getXIndex() != index || !set.highlightEnabled) {
                    continue;
                }
                boolean again = index == highlightX && s == highlightSet;
                highlightX = again ? -1 : index;
                highlightSet = again ? -1 : s;
                invalidate();
                if (listener != null && again) {
                    listener.onNothingSelected();
                } else if (listener != null) {
                    listener.onValueSelected(e, s, new Highlight(index, s));
                }
                return;
            }
        }
    }
}
