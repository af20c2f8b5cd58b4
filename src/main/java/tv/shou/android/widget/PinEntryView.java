package tv.shou.android.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.shou.android.R;
import tv.shou.android.util.DisplayUtils;

/**
 * Entry for a 4-digit code: one box per digit over a hidden EditText that takes the typing.
 * Tapping the view opens the keyboard. The listener hears the PIN once all digits are in.
 */
public class PinEntryView extends LinearLayout {

    private static final int DIGITS = 4;

    private final EditText editText;
    private final TextView[] digitViews = new TextView[DIGITS];
    private OnPinEnteredListener onPinEnteredListener;

    public interface OnPinEnteredListener {
        void onPinEntered(String enteredPin);
    }

    public PinEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        int margin = DisplayUtils.dpToPx(6.0F);
        for (int i = 0; i < DIGITS; i++) {
            TextView digit = new TextView(context);
            digit.setGravity(Gravity.CENTER);
            digit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            digit.setTextColor(ContextCompat.getColor(context, R.color.pin_entry_text));
            LayoutParams lp = new LayoutParams(DisplayUtils.dpToPx(48.0F), DisplayUtils.dpToPx(56.0F));
            lp.setMargins(margin, margin, margin, margin);
            addView(digit, lp);
            digitViews[i] = digit;
        }

        // The EditText holds the real text. It is kept 1px wide and see-through so only the boxes
        // show, yet it can still take focus and the keyboard.
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(DIGITS)});
        editText.setCursorVisible(false);
        editText.setBackground(null);
        editText.setAlpha(0.0F);
        addView(editText, new LayoutParams(1, 1));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDigits();
                if (s.length() == DIGITS && onPinEnteredListener != null) {
                    onPinEnteredListener.onPinEntered(s.toString());
                }
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateDigits();
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        updateDigits();
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        this.onPinEnteredListener = listener;
    }

    /**
     * Box i shows digit i of the text. While the view has focus, the box the next digit goes to is
     * outlined in the active colour.
     */
    private void updateDigits() {
        CharSequence text = editText.getText();
        int next = text.length();
        for (int i = 0; i < DIGITS; i++) {
            digitViews[i].setText(i < text.length() ? String.valueOf(text.charAt(i)) : "");
            boolean active = editText.hasFocus() && i == Math.min(next, DIGITS - 1);
            GradientDrawable box = new GradientDrawable();
            box.setCornerRadius(DisplayUtils.dpToPx(4.0F));
            box.setStroke(DisplayUtils.dpToPx(2.0F), ContextCompat.getColor(getContext(),
                    active ? R.color.pin_entry_box_active : R.color.pin_entry_box));
            digitViews[i].setBackground(box);
        }
    }
}
