/*
 * An AppCompat edit text that hands the Back key to a listener before the input method handles it.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class InterceptEditText extends AppCompatEditText {

    private OnBackListener onBackListener;

    public InterceptEditText(Context context) {
        super(context);
    }

    public InterceptEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        boolean result;
        // With a listener set, Back is consumed on both down and up, so neither the input method
        // nor the default handling sees it, but onBack fires only on the up event; without a
        // listener, Back is handled normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && onBackListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) onBackListener.onBack();
            result = true;
        } else {
            result = super.onKeyPreIme(keyCode, event);
        }

        return result;
    }

    public void setOnBackListener(OnBackListener onBackListener) {
        this.onBackListener = onBackListener;
    }

    public interface OnBackListener {
        void onBack();
    }
}
