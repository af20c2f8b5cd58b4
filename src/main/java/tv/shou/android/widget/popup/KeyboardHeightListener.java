package tv.shou.android.widget.popup;

/**
 * Called on every layout pass of the popup, so the same height can arrive repeatedly.
 */
public interface KeyboardHeightListener {
    /**
     * Called when the soft keyboard height changes.
     * @param height keyboard height in pixels, 0 when the keyboard is hidden
     * @param orientation current screen orientation
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
