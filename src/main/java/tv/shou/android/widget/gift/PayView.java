/*
 * Inflates the pay layout and exposes its button click, cash text and white-dot visibility, which
 * DonateView drives for its last page.
 */
package tv.shou.android.widget.gift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.shou.android.R;

public class PayView extends RelativeLayout {

  private TextView cashText;
  private View button;

  public PayView(Context context) {
    this(context, null);
  }

  public PayView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PayView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    initViews();
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_pay, this);
    button = findViewById(R.id.button);
    cashText = (TextView) findViewById(R.id.num_cash);
  }

  public void setOnButtonClickListener(OnClickListener l) {
    button.setOnClickListener(l);
  }

  public void setCash(String cash) {
    cashText.setText(cash);
  }

  public void setWhiteDot(boolean whiteDot) {
    // Looks the dot up on every call. False uses GONE, so the dot also gives up its space in the
    // layout.
    findViewById(R.id.white_dot).setVisibility(whiteDot ? VISIBLE : GONE);
  }
}
