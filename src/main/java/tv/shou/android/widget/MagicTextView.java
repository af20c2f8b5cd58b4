/*
 * Draws an editable text field's glyphs in two passes when a stroke color is set: first as an
 * outline in the stroke color, then the normal fill on top, which gives outlined text. Stroke
 * settings come from XML attributes in readAttributes or from setStroke. During onDraw the
 * compound padding is frozen and layout and invalidate requests are dropped. This is needed
 * because the color and drawable changes made mid-draw would otherwise shift the text or schedule
 * yet another layout or draw.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.WeakHashMap;

import tv.shou.android.R;

/**
 * 可编辑的文本框，支持给文字描边
 */
public class MagicTextView extends AppCompatEditText {

    private WeakHashMap<String, Pair<Canvas, Bitmap>> canvasCache;
    /**
     * Null means no stroke, and onDraw only runs the outline pass when this is set.
     */
    private Integer strokeColor;
    private float strokeWidth;
    private Paint.Join strokeJoin;
    private float strokeMiter;
    /**
     * While true, the compound padding getters return savedPadding, and requestLayout, invalidate
     * and postInvalidate do nothing.
     */
    private boolean paddingFrozen = false;
    private int[] savedPadding;

    public MagicTextView(Context context) {
        super(context);
        readAttributes(null);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public MagicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * Called by every constructor. The cache map is created only once, so a repeated call keeps
     * it.
     */
    public void readAttributes(AttributeSet attrs) {
        if (canvasCache == null) {
            canvasCache = new WeakHashMap<>();
        }
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MagicTextView);
            // A stroke is set only when the stroke color is present. Defaults are width 1px,
            // miter 10 and opaque black. Join values 0 to 2 map to MITER, BEVEL and ROUND; any
            // other value leaves the join null.
            if (a.hasValue(R.styleable.MagicTextView_textStrokeColor)) {
                // Width and miter are read as pixel dimensions rounded to whole pixels, e.g. 1.5dp
                // at density 2 gives a width of 3.
                float strokeWidth = a.getDimensionPixelSize(R.styleable.MagicTextView_textStrokeWidth, 1);
                int strokeColor = a.getColor(R.styleable.MagicTextView_textStrokeColor, Color.BLACK);
                float strokeMiter = a.getDimensionPixelSize(R.styleable.MagicTextView_textStrokeMiter, 10);
                Paint.Join strokeJoin = null;
                switch (a.getInt(R.styleable.MagicTextView_textStrokeJoin, 0)) {
                    case 0:
                        strokeJoin = Paint.Join.MITER;
                        break;
                    case 1:
                        strokeJoin = Paint.Join.BEVEL;
                        break;
                    case 2:
                        strokeJoin = Paint.Join.ROUND;
                        break;
                }
                setStroke(strokeWidth, strokeColor, strokeJoin, strokeMiter);
            }
            // The TypedArray is given back here and must not be read afterwards.
            a.recycle();
        }
        /**
         * 关闭硬件加速
         */
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Replaces all four stroke settings at once. The invalidate has no effect if called while
     * onDraw has the padding frozen.
     */
    public void setStroke(float width, int color, Paint.Join join, float miter) {
        strokeWidth = width;
        strokeColor = color;
        strokeJoin = join;
        strokeMiter = miter;
        invalidate();
    }

    public void setStrokeWidthAndColor(float width, int color) {
        // Uses the same MITER join and miter of 10 as the XML defaults.
        setStroke(width, color, Paint.Join.MITER, 10);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With empty text only the normal drawing runs, which also draws any hint.
        if (TextUtils.isEmpty(getText())) {
            super.onDraw(canvas);
        } else {
            // Removing compound drawables would shrink the compound padding. Freezing it keeps the
            // outline pass at the same text offset as the fill pass drawn later.
            freezePadding();
            Drawable restoreBackground = getBackground();
            Drawable[] restoreDrawables = getCompoundDrawables();
            int restoreColor = getCurrentTextColor();

            setCompoundDrawables(null, null, null, null);
            // A radius of 0 removes the shadow layer.
            setShadowLayer(0, 0, 0, 0);
            setTextColor(restoreColor);
            if ((strokeColor != null)) {
                //inner stroke 部分
                TextPaint paint = getPaint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(strokeJoin);
                paint.setStrokeMiter(strokeMiter);
                // The color goes onto the paint, so this pass draws the glyph outlines in the
                // stroke color with the width set next.
                setTextColor(strokeColor);
                paint.setStrokeWidth(strokeWidth);
                super.onDraw(canvas);
                //恢复为字符填充
                paint.setStyle(Paint.Style.FILL);
                setTextColor(restoreColor);
            }
            // Drawables are put back before the fill pass, so they are drawn only once, with their
            // intrinsic bounds.
            if (restoreDrawables != null) {
                setCompoundDrawablesWithIntrinsicBounds(restoreDrawables[0], restoreDrawables[1],
                        restoreDrawables[2], restoreDrawables[3]);
            }
            setBackgroundDrawable(restoreBackground);
            setTextColor(restoreColor);
            // The fill pass is drawn on top of the outline, which covers the stroke's inner half.
            // With width w, about w/2 of outline stays visible outside each glyph.
            super.onDraw(canvas);
            // Requests made while frozen were dropped, not queued.
            unfreezePadding();
        }
    }


    /**
     * The order is left, right, top, bottom, and the getters below index into it in that order.
     */
    public void freezePadding() {
        savedPadding = new int[]{getCompoundPaddingLeft(), getCompoundPaddingRight(), getCompoundPaddingTop(),
                getCompoundPaddingBottom()};
        paddingFrozen = true;
    }

    public void unfreezePadding() {
        paddingFrozen = false;
    }

    @Override
    public void requestLayout() {
        if (!paddingFrozen) {
            super.requestLayout();
        }
    }

    @Override
    public void postInvalidate() {
        if (!paddingFrozen) {
            super.postInvalidate();
        }
    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        if (!paddingFrozen) {
            super.postInvalidate(left, top, right, bottom);
        }
    }

    @Override
    public void invalidate() {
        if (!paddingFrozen) {
            super.invalidate();
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        if (!paddingFrozen) {
            super.invalidate(dirty);
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (!paddingFrozen) {
            super.invalidate(l, t, r, b);
        }
    }

    @Override
    public int getCompoundPaddingLeft() {
        // While frozen, the values captured at the start of onDraw are returned. The other three
        // getters work the same way.
        return !paddingFrozen ? super.getCompoundPaddingLeft() : savedPadding[0];
    }

    @Override
    public int getCompoundPaddingRight() {
        return !paddingFrozen ? super.getCompoundPaddingRight() : savedPadding[1];
    }

    @Override
    public int getCompoundPaddingTop() {
        return !paddingFrozen ? super.getCompoundPaddingTop() : savedPadding[2];
    }

    @Override
    public int getCompoundPaddingBottom() {
        return !paddingFrozen ? super.getCompoundPaddingBottom() : savedPadding[3];
    }
}
