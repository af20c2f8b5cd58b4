/*
 * Fills each view field of AppVideoDetailActivity from the source view by id, for ButterKnife.bind
 * in the activity's onCreate. Every lookup is required and checked against its type, and the
 * description string names the field in the error when a view is missing or of another type.
 * unbind nulls the same fields and drops the target.
 */
package tv.shou.android.ui.app;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;

import tv.shou.android.R;
import tv.shou.android.widget.PagerSlidingTabStrip;

public class AppVideoDetailActivity_ViewBinding implements Unbinder {
  private AppVideoDetailActivity target;

  public AppVideoDetailActivity_ViewBinding(AppVideoDetailActivity target, View source) {
    this.target = target;

    target.mTabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabs'", PagerSlidingTabStrip.class);
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    // The header is looked up without a type, as its field is a plain View.
    target.mHeaderView = Utils.findRequiredView(source, R.id.header, "field 'mHeaderView'");
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mThumbnailView = Utils.findRequiredViewAsType(source, R.id.app_thumbnail, "field 'mThumbnailView'", NetworkImageView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.app_icon, "field 'mIconView'", ImageView.class);
    target.mAppNameView = Utils.findRequiredViewAsType(source, R.id.app_name, "field 'mAppNameView'", TextView.class);
    target.mActionBtn = Utils.findRequiredViewAsType(source, R.id.app_action, "field 'mActionBtn'", Button.class);
  }

  @Override
  public void unbind() {
    AppVideoDetailActivity target = this.target;
    // The target is cleared on the first unbind, so a second call throws rather than touching the
    // activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabs = null;
    target.mPager = null;
    target.mHeaderView = null;
    target.mToolbar = null;
    target.mThumbnailView = null;
    target.mIconView = null;
    target.mAppNameView = null;
    target.mActionBtn = null;
  }
}
