/*
 * Wraps an ExpandTextView with two overlay views, a blur and a content view, that cover the folded
 * text. A tap on either overlay makes the text view grow to its full height. The text view then
 * reports expansion through onExpand, which removes both overlays. Text short enough to fit
 * reports expansion on its first measure, so the overlays go without a tap.
 */
package tv.shou.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import tv.shou.android.R;
import tv.shou.android.ui.menu.BottomFragment;

public class ExpandLayout extends FrameLayout implements View.OnClickListener, ExpandTextView.OnExpandListener {

    private ExpandTextView textView;
    private View blurView;
    private View contentView;

    public ExpandLayout(Context context) {
        this(context, null);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating into this layout first lets the findViewById calls below find the text, blur
        // and view children.
        LayoutInflater.from(getContext()).inflate(R.layout.view_expand_layout, this);

        // The "dark" flag defaults to false.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandLayout, defStyle, 0);
        boolean dark = a.getBoolean(R.styleable.ExpandLayout_dark, false);
        a.recycle();

        textView = (ExpandTextView) findViewById(R.id.text);
        blurView = findViewById(R.id.blur);
        contentView = findViewById(R.id.view);

        blurView.setOnClickListener(this);
        contentView.setOnClickListener(this);
        textView.setOnExpandListener(this);

        // Only the blur's background changes for the dark style; otherwise it keeps what the
        // inflated layout gives it.
        if (dark) {
            blurView.setBackgroundResource(R.drawable.bg_blur_dark);
        }
    }

    @Override
    public void onClick(View v) {
        // Both overlays share this handler, so a tap on either starts the same expansion.
        textView.setupListeners();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setLinkHandler(Activity activity, Fragment fragment, int hostType, String tag, BottomFragment bottomFragment) {
        textView.setHost(activity, fragment, hostType, tag, bottomFragment);
    }

    @Override
    public void onExpand() {
        // GONE rather than INVISIBLE, so the overlays take no space and no taps once the text is
        // open.
        blurView.setVisibility(GONE);
        contentView.setVisibility(GONE);
    }

}
