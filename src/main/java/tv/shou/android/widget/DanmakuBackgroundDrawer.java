package tv.shou.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import master.flame.danmaku.b.a.a.k;
import master.flame.danmaku.b.a.d_2;
import tv.shou.android.util.DisplayUtils;

/**
 * Draws a rounded backdrop with a 20dp radius behind each item whose B flag is set.
 */
public class DanmakuBackgroundDrawer extends k {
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
	public void a(d_2 danmaku, TextPaint textPaint, boolean b) {
		super.a(danmaku, textPaint, b);
	}

	@Override
	public void a(d_2 danmaku, Canvas canvas, float left, float top) {
		this.paint.setAntiAlias(true);
		if (danmaku.B) {
			this.paint.setColor(Color.parseColor("#A6000000"));
		} else {
			// Colour 0 is fully transparent, so the rect is still drawn but invisible.
			this.paint.setColor(0);
		}

		// The top edge is inset by 2dp + 3dp, and the bottom edge sits 2dp above top + p.
		canvas.drawRoundRect(new RectF(left, this.topInset + top + this.bottomInset, left + danmaku.o,
				top + danmaku.p - this.topInset), (float) this.radius, (float) this.radius, this.paint);
	}

	/**
	 * Left empty, so this drawer draws nothing here.
	 */
	@Override
	public void a(d_2 danmaku, String text, Canvas canvas, float left, float top, Paint paint) {
	}
}
