/*
 * A row for one share option, built by inflating its layout into itself, with an icon, title,
 * summary and radio button. The setters forward straight to those child views. A check listener on
 * the radio button is wrapped so that it reports this row's id rather than the button's.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import tv.shou.android.R;

public class ShareWithItem extends LinearLayout {
    private ImageView icon;
    private TextView summary, title;
    private RadioButton radioButton;

    public ShareWithItem(Context context) {
        this(context, null);
    }

    public ShareWithItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareWithItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The child views are looked up here in the constructor because every setter uses them
        // directly.
        this.initViews();
    }


    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_share_with_setting_item, this);
        icon = (ImageView) this.findViewById(R.id.icon);
        title = (TextView) this.findViewById(R.id.title);
        summary = (TextView) this.findViewById(R.id.summary);
        radioButton = (RadioButton) this.findViewById(R.id.radio_button);

        // This runs before any listener can be attached, so unchecking here raises no callback.
        this.setRadioChecked(false);
    }

    public void setIcon(int resid) {
        icon.setImageResource(resid);
    }

    public void setTitle(int stringId) {
        title.setText(stringId);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setSummary(int stringId) {
        summary.setText(stringId);
    }

    public void setRadioChecked(boolean checked) {
        radioButton.setChecked(checked);
    }

    public void setOnCheckedChangeListener(final OnCheckedListener listener) {
        // A null listener clears the button's listener instead of wrapping null.
        radioButton.setOnCheckedChangeListener(listener == null ? null : new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getId() is this row's id, so several rows can share one listener and still be
                // told apart.
                listener.onChecked(getId(), isChecked);
            }
        });
    }

    public interface OnCheckedListener {
        void onChecked(int id, boolean checked);
    }
}
