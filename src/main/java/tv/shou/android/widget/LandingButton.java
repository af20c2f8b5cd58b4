/*
 * A frame layout that inflates an icon and a title and lets callers set both from resource ids.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tv.shou.android.R;

public class LandingButton extends FrameLayout {

  private TextView title;
  private ImageView icon;

  /**
   * The shorter constructors chain to the three-argument one, so initViews runs exactly once per
   * instance.
   */
  public LandingButton(Context context) {
    this(context, null);
  }

  public LandingButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LandingButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_landing_button, this);

    icon = (ImageView)findViewById(R.id.icon);
    title = (TextView)findViewById(R.id.title);
  }

  /**
   * Takes a string resource id, which the int overload of setText resolves.
   */
  public void setTitle(int title) {
    this.title.setText(title);
  }

  /**
   * Takes a drawable resource id rather than a drawable.
   */
  public void setIcon(int icon) {
    this.icon.setImageResource(icon);
  }
}
