/*
 * A FrameLayout that lets one outside listener take over key dispatch: once a listener is set,
 * every key event reaching this layout is handed to it instead of the normal dispatch.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class SessionFrameLayout extends FrameLayout {

    public SessionFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SessionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SessionFrameLayout(Context context) {
        super(context);
    }

    private KeyEventListener keyEventListener;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When a listener is set, its return value is the result and super.dispatchKeyEvent is
        // never called, so children get no key events; setting null restores normal dispatch.
        if (keyEventListener != null) {
            return keyEventListener.handleKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    public void setDispatchKeyEventListener(KeyEventListener keyEventListener) {
        this.keyEventListener = keyEventListener;
    }

    public interface KeyEventListener {
        /**
         * override dispatchKeyEvent
         *
         * @param event key event
         * @return if handled;
         */
        boolean handleKeyEvent(KeyEvent event);
    }
}
