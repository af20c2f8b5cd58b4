/*
 * Makes a long press on a view show its text in a short toast placed next to that view, and does
 * nothing for empty text.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

public class TooltipUtil {
	public static void setLongClickTooltip(View view, final CharSequence text) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View clickedView) {
				return TooltipUtil.showTooltip(clickedView, text);
			}
		});
	}

	/**
	 * Returns false for null or empty text so the long click is not consumed; otherwise it shows
	 * the toast and returns true.
	 */
	private static boolean showTooltip(View view, CharSequence text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		} else {
			int[] location = new int[2];
			Rect displayFrame = new Rect();
			view.getLocationOnScreen(location);
			view.getWindowVisibleDisplayFrame(displayFrame);
			Context context = view.getContext();
			int width = view.getWidth();
			int height = view.getHeight();
			int viewLeft = location[0];
			int halfWidth = width / 2;
			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			int offset = (int) (context.getResources().getDisplayMetrics().density * 48.0F);
			Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			// A view whose top is less than 48dp from the screen top gets the toast just below it;
			// otherwise the toast sits 48dp above the view's top, both in window-frame
			// coordinates.
			boolean showBelow = location[1] < offset;

			if (showBelow) {
				// The x offset moves the toast from the screen centre to the view's horizontal
				// centre.
				toast.setGravity(49, halfWidth + viewLeft - screenWidth / 2, location[1] - displayFrame.top + height);
			} else {
				toast.setGravity(49, halfWidth + viewLeft - screenWidth / 2, location[1] - displayFrame.top - offset);
			}

			toast.show();
			return true;
		}
	}
}
