package tv.shou.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import tv.shou.android.util.DisplayUtils;

/**
 * Draws a rounded backdrop with a 20dp radius behind each item whose isGuest flag is set.
 */
public class DanmakuBackgroundDrawer extends SpannedCacheStuffer {
	private final Paint paint = new Paint();
	private final int radius;
	private final int topInset;
	private final int bottomInset;

	public DanmakuBackgroundDrawer(Context context) {
		this.radius = DisplayUtils.dpToPx(20.0F);
		this.topInset = DisplayUtils.dpToPx(2.0F);
		this.bottomInset = DisplayUtils.dpToPx(3.0F);
	}

	@Override
	public void measure(BaseDanmaku danmaku, TextPaint textPaint, boolean b) {
		super.measure(danmaku, textPaint, b);
	}

	@Override
	public void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
		this.paint.setAntiAlias(true);
		if (danmaku.isGuest) {
			this.paint.setColor(Color.parseColor("#A6000000"));
		} else {
			// Colour 0 is fully transparent, so the rect is still drawn but invisible.
			this.paint.setColor(0);
		}

		// The top edge is inset by 2dp + 3dp, and the bottom edge sits 2dp above top + paintHeight.
		canvas.drawRoundRect(new RectF(left, this.topInset + top + this.bottomInset, left + danmaku.paintWidth,
				top + danmaku.paintHeight - this.topInset), (float) this.radius, (float) this.radius, this.paint);
	}

	/**
	 * Left empty, so this drawer draws nothing here.
	 */
	@Override
	public void drawStroke(BaseDanmaku danmaku, String text, Canvas canvas, float left, float top, Paint paint) {
	}
}
