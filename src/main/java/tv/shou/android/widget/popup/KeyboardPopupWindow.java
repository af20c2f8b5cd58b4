/*
 * Measures soft keyboard height through an invisible popup laid over the activity's content view.
 * The popup resizes with the keyboard, and each global layout pass compares the display height
 * with its visible frame, then passes the result and the current orientation to the listener. show
 * needs the anchor attached to a window; close clears the listener before dismissing.
 */
package tv.shou.android.widget.popup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import tv.shou.android.R;

/**
 *  Popupwindow that listens to keyboard height changes
 */

public class KeyboardPopupWindow extends PopupWindow {

	private Activity activity;
	private View contentView;
	private View anchorView;

	/**
	 * Last non-zero height measured in each orientation; a hidden keyboard sends 0 without
	 * overwriting them.
	 */
	private int portraitKeyboardHeight;
	private int landscapeKeyboardHeight;

	private KeyboardHeightListener listener;

	public KeyboardPopupWindow(Activity activity) {
		super(activity);

		this.activity = activity;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popupwindow, null, false);
		setContentView(contentView);

		// Resize mode makes the popup's window shrink when the keyboard opens, which is what the
		// visible-frame measurement relies on.
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

		anchorView = activity.findViewById(android.R.id.content);

		// Zero width keeps the popup from covering anything visible, while full height lets its
		// visible frame reach down to the keyboard.
		setWidth(0);
		setHeight(LayoutParams.MATCH_PARENT);

		contentView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Measures again on every layout pass of the popup, including the passes
						// caused by the keyboard opening or closing.
						if (contentView != null) {
							updateKeyboardHeight();
						}
					}
				});
	}

	public void show() {
		// showAtLocation needs the anchor's window token, so before the activity's content view is
		// attached this call does nothing; it also skips a second show.
		if (!this.isShowing() && anchorView.getWindowToken() != null) {
			// Transparent background, so the popup draws nothing visible.
			setBackgroundDrawable(new ColorDrawable(0));
			showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
		}
	}

	public void close() {
		// Cleared before dismiss, so any layout pass during teardown reaches no listener.
		this.listener = null;
		this.dismiss();
	}

	public void setKeyboardListener(KeyboardHeightListener listener) {
		this.listener = listener;
	}

	private int getOrientation() {
		return activity.getResources().getConfiguration().orientation;
	}

	private void updateKeyboardHeight() {
		Point screenSize = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

		Rect rect = new Rect();
		contentView.getWindowVisibleDisplayFrame(rect);

		int orientation = getOrientation();
		// Example: a display height of 1920 with a visible frame ending at 1200 gives 720; with no
		// keyboard the frame reaches the bottom and the result is 0.
		int keyboardHeight = screenSize.y - rect.bottom;
		if (keyboardHeight == 0) {
			dispatchKeyboardHeight(0, orientation);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			portraitKeyboardHeight = keyboardHeight;
			dispatchKeyboardHeight(portraitKeyboardHeight, orientation);
		} else {
			landscapeKeyboardHeight = keyboardHeight;
			dispatchKeyboardHeight(landscapeKeyboardHeight, orientation);
		}
	}

	private void dispatchKeyboardHeight(int keyboardHeight, int orientation) {
		if (listener != null) {
			listener.onKeyboardHeightChanged(keyboardHeight, orientation);
		}
	}

}
