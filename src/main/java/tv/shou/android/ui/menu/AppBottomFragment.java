/*
 * A dialog fragment shown at the bottom of the screen with one app's name, icon and an action
 * button. onCreate reads the app from the "app" argument, onCreateView binds the views, fills them
 * and anchors the window at the bottom, and onStart sizes the window for tablet or phone. Tapping
 * the icon opens the app's video detail screen. The button launches the app or opens its install
 * page, and cancel dismisses.
 */
package tv.shou.android.ui.menu;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import android.support.v4.app.DialogFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import io.vec.util.DeviceInfo;
import tv.shou.android.R;
import tv.shou.android.api.model.App;
import tv.shou.android.ui.app.AppVideoDetailActivity;
import tv.shou.android.util.AppUtils;
import tv.shou.android.util.DisplayUtils;

public class AppBottomFragment extends DialogFragment {

    /**
     * Null when there are no arguments or no "app" entry, so each path that reads it checks for
     * null first.
     */
    private App app;

    @BindView(R.id.app_name)
    TextView mAppName;
    @BindView(R.id.app_icon)
    SimpleDraweeView mAppIconView;
    @BindView(R.id.app_action)
    Button mAppActionView;

    /**
     * The tablet width in onStart is paired with this height, which starts as WRAP_CONTENT.
     */
    private int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Set once in bindAppInfo, so a button click acts on the install state found when the view was
     * built.
     */
    private boolean installed;

    @Override
    public void onStart() {
        super.onStart();

        // Tablets get a fixed 480dp-wide window with height dialogHeight. Phones get MATCH_PARENT
        // width and WRAP_CONTENT height.
        if (DeviceInfo.isTablet(getContext())) {
            getDialog().getWindow().setLayout(DisplayUtils.dpToPx(480.0F), dialogHeight);
        } else {
            // phone
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style, so the bottom sheet theme sets the whole look.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Shou_BottomSheet);
        if (getArguments() != null) {
            app = getArguments().getParcelable("app");
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips the show when this fragment is already attached, so repeated calls don't add it a
        // second time.
        if (!isAdded()) {
            super.show(manager, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_bottom, container, false);
        // Binding must run before bindAppInfo, which reads the bound view fields.
        ButterKnife.bind(this, root);
        bindAppInfo();

        WindowManager.LayoutParams winParams = getDialog().getWindow().getAttributes();
        // Centered horizontally and pinned to the bottom edge so the dialog looks like a bottom
        // sheet.
        winParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        getDialog().getWindow().setAttributes(winParams);
        mAppIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app != null) {
                    AppVideoDetailActivity.start(getActivity(), app);
                    dismiss();
                }
            }
        });
        return root;
    }

    private void bindAppInfo() {
        if (app != null) {
            mAppName.setText(app.label);
            mAppIconView.setImageURI(app.icon.medium_url);
            // The button is shown only for Android apps with a package name, matched without
            // regard to case: "Android" with a package shows it, while "ios" or an empty package
            // hides it.
            if ("android".equalsIgnoreCase(app.platform) && !TextUtils.isEmpty(app.package_name)) {
                installed = AppUtils.isAppInstalled(getActivity(), app.package_name);
                if (installed) {
                    mAppActionView.setText(R.string.activity_account_btn_open);
                } else {
                    mAppActionView.setText(R.string.activity_account_btn_install);
                }
                mAppActionView.setVisibility(View.VISIBLE);
                mAppActionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (installed) {
                            AppUtils.launchApp(getContext(), app.package_name);
                        } else {
                            AppUtils.openInstallPage(getContext(), app.package_name, app.detail_url);
                        }
                        // Dismisses after either action so the sheet does not stay over the
                        // launched app or store page.
                        dismiss();
                    }
                });
            } else {
                // When app is null this branch is not reached and the button keeps its layout
                // visibility.
                mAppActionView.setVisibility(View.GONE);
            }
        }
    }

    @OnClick(R.id.cancel)
    void cancel() {
        dismiss();
    }
}
