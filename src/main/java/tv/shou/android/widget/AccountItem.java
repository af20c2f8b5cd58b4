package tv.shou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.shou.android.util.DisplayUtils;

/**
 * One editable row of the account screen: an icon at the start and a text field after it. The
 * field is the public {@link #editText}, so the screen can set its input type, hint, filters and
 * listeners directly.
 */
public class AccountItem extends LinearLayout {

    private ImageView icon;

    /**
     * The row's text field. Its text is what {@link #getText()} returns.
     */
    public EditText editText;

    public AccountItem(Context context) {
        this(context, null);
    }

    public AccountItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // A 24dp icon with 16dp on each side, then the field taking the rest of the row.
        int iconSize = DisplayUtils.dpToPx(24.0F);
        int margin = DisplayUtils.dpToPx(16.0F);
        icon = new ImageView(getContext());
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.setMarginStart(margin);
        iconParams.setMarginEnd(margin);
        addView(icon, iconParams);

        editText = new EditText(getContext());
        editText.setSingleLine(true);
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F);
        textParams.setMarginEnd(margin);
        addView(editText, textParams);
    }

    public void setAccountIcon(int resId) {
        icon.setImageResource(resId);
    }

    /**
     * A null text leaves the field empty, so its hint shows.
     */
    public void setAccountText(String text) {
        editText.setText(text);
    }

    /**
     * The field's current text, never null; empty when nothing was typed.
     */
    public String getText() {
        return editText.getText().toString();
    }
}
