/*
 * Connects LandingActivity's annotated fields to its views: the constructor finds each required
 * view by id, casts it to the field's type and stores it in the activity, then routes clicks on
 * the "more" view to signUp. unbind reverses this and must be called at most once.
 */
package tv.shou.android.ui.login;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.widget.LandingButton;

public class LandingActivity_ViewBinding implements Unbinder {
    private LandingActivity target;

    private View landingMoreView;

    public LandingActivity_ViewBinding(LandingActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails with the quoted field description if the layout lacks the
        // id or the view has the wrong type.
        target.mBtnVk = Utils.findRequiredViewAsType(source, R.id.landing_sign_in_vk, "field 'mBtnVk'", LandingButton.class);
        target.mBtnFacebook = Utils.findRequiredViewAsType(source, R.id.landing_sign_in_facebook, "field 'mBtnFacebook'", LandingButton.class);
        target.mBtnTwitter = Utils.findRequiredViewAsType(source, R.id.landing_sign_in_twitter, "field 'mBtnTwitter'", LandingButton.class);
        target.mBtnPhone = Utils.findRequiredViewAsType(source, R.id.landing_sign_in_phone, "field 'mBtnPhone'", LandingButton.class);
        target.mAgressView = Utils.findRequiredViewAsType(source, R.id.account_agree, "field 'mAgressView'", TextView.class);
        landingMoreView = Utils.findRequiredView(source, R.id.landing_more, "method 'signUp'");
        // DebouncingOnClickListener drops a repeated click that arrives before the previous one
        // has been handled, so signUp is not run twice for one tap.
        landingMoreView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.signUp(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        LandingActivity target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBtnVk = null;
        target.mBtnFacebook = null;
        target.mBtnTwitter = null;
        target.mBtnPhone = null;
        target.mAgressView = null;

        // The click listener is removed so the view no longer references the activity through this
        // binding.
        landingMoreView.setOnClickListener(null);
        landingMoreView = null;
    }
}
