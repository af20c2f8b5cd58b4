/*
 * Stand-in for DanmakuFlameMaster's SpannedCacheStuffer (the library is not served here): only the
 * three hooks that the app overrides, measuring and stroking plain text.
 */
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/**
 * Measures and draws a danmaku's text; subclasses change how it looks.
 */
public class SpannedCacheStuffer {

    /**
     * Sets paintWidth and paintHeight from the text and the paint.
     */
    public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
        if (danmaku.text == null) {
            danmaku.paintWidth = 0;
            danmaku.paintHeight = 0;
            return;
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        danmaku.paintWidth = paint.measureText(danmaku.text.toString());
        danmaku.paintHeight = fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading;
    }

    /**
     * Draws behind the text; nothing by default.
     */
    public void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
    }

    /**
     * Draws the text's outline with the stroke paint.
     */
    public void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint paint) {
        canvas.drawText(lineText != null ? lineText : danmaku.text.toString(), left, top, paint);
    }
}
