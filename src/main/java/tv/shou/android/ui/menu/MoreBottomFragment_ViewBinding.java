/*
 * Assigns the fragment's bound view fields from an inflated layout, then clears them again on
 * unbind.
 */
package tv.shou.android.ui.menu;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.widget.TabBarView;

public class MoreBottomFragment_ViewBinding implements Unbinder {
    private MoreBottomFragment target;

    public MoreBottomFragment_ViewBinding(MoreBottomFragment target, View source) {
        this.target = target;

        target.mAppName = Utils.findRequiredViewAsType(source, R.id.app_name, "field 'mAppName'", TextView.class);
        target.mPlatform = Utils.findRequiredViewAsType(source, R.id.platform, "field 'mPlatform'", TextView.class);
        target.mModel = Utils.findRequiredViewAsType(source, R.id.model, "field 'mModel'", TextView.class);
        target.mAppIconView = Utils.findRequiredViewAsType(source, R.id.app_icon, "field 'mAppIconView'", SimpleDraweeView.class);
        target.mAppActionView = Utils.findRequiredViewAsType(source, R.id.app_action, "field 'mAppActionView'", Button.class);
        target.mTabBarView = Utils.findRequiredViewAsType(source, R.id.viewTabs, "field 'mTabBarView'", TabBarView.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
        target.mShare = Utils.findRequiredView(source, R.id.menu_share, "field 'mShare'");
        target.mQuality = Utils.findRequiredView(source, R.id.menu_quality, "field 'mQuality'");
        target.mReport = Utils.findRequiredView(source, R.id.menu_report, "field 'mReport'");
        target.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
        target.mErrorLayout = Utils.findRequiredView(source, R.id.error_container, "field 'mErrorLayout'");
        target.mRetryBn = Utils.findRequiredView(source, R.id.retry_btn, "field 'mRetryBn'");
    }

    @Override
    public void unbind() {
        MoreBottomFragment target = this.target;
        // A second unbind on the same binding throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The fragment reference is dropped first, so the binding holds nothing afterwards.
        this.target = null;

        // Nulls every bound field, so the fragment keeps no views from a destroyed layout.
        target.mAppName = null;
        target.mPlatform = null;
        target.mModel = null;
        target.mAppIconView = null;
        target.mAppActionView = null;
        target.mTabBarView = null;
        target.mViewPager = null;
        target.mShare = null;
        target.mQuality = null;
        target.mReport = null;
        target.mLoading = null;
        target.mErrorLayout = null;
        target.mRetryBn = null;
    }
}
