/*
 * Shows a bottom sheet for a user's cast: the app being cast with an open or install button, the
 * device it runs on, and a short menu of share, quality and report. newInstance packs the cast's
 * app, its device and a private-video flag into arguments. onCreate unpacks them, and onCreateView
 * binds the views, builds the menu and fills the header. Menu clicks are only forwarded to a
 * listener set from outside, so the sheet itself does nothing with them. On tablets the sheet is
 * limited to 480dp wide; elsewhere it spans the screen.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.Device;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.app.AppActivity;
import com.squareup.picasso.Picasso;

import io.vec.util.AppInstallUtils;
import io.vec.util.DeviceUtil;
import io.vec.util.DimenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.shou.android.R;

public class MoreBottomFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private App app;
    private Device device;
    private boolean isPrivateVideo;
    private boolean isInstalled;
    private String[] menuItems;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * The adapter maps each row map's "image" and "title" values onto the two ids at the same
     * index in menuIconIds.
     */
    private String[] menuKeys = {"image", "title"};
    private int[] menuIconIds = {R.id.list_image, R.id.list_title};
    /**
     * Indexed together with menuItems, so share, quality and report must keep the same order in
     * both arrays.
     */
    private int[] menuIcons = {
            R.drawable.ic_msg_share,
            R.drawable.ic_msg_quality,
            R.drawable.ic_msg_report
    };

    @Bind(R.id.app_name)
    TextView mAppName;
    @Bind(R.id.platform)
    TextView mPlatform;
    @Bind(R.id.model)
    TextView mModel;
    @Bind(R.id.app_icon)
    ImageView mAppIconView;
    @Bind(R.id.app_action)
    Button mAppActionView;
    @Bind(android.R.id.list)
    ListView mListView;

    /**
     * The user's cast must be non-null; its app and device are stored as they are, and each header
     * section is skipped when its value is null.
     */
    public static MoreBottomFragment newInstance(User user, boolean isPrivateVideo) {
        MoreBottomFragment moreBottomFragment = new MoreBottomFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("app", user.cast.app);
        bundle.putParcelable("device", user.cast.device);
        bundle.putBoolean("is_private_video", isPrivateVideo);
        moreBottomFragment.setArguments(bundle);
        return moreBottomFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DeviceUtil.isTablet(getContext()))
            getDialog().getWindow().setLayout(DimenUtils.dpToPx(getContext(), 480.0F), WindowManager.LayoutParams.WRAP_CONTENT);
        else
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Shou_BottomSheet);
        // Without arguments, app and device stay null and the video counts as public, so only the
        // menu is filled.
        if (null != getArguments()) {
            app = getArguments().getParcelable("app");
            device = getArguments().getParcelable("device");
            isPrivateVideo = getArguments().getBoolean("is_private_video");
        }
    }

    // Private videos skip the share entry
    private List<Map<String, Object>> buildMenuItems() {
        List<Map<String, Object>> mapList = new ArrayList<>();
        int length = menuIcons.length;
        // Example: with isPrivateVideo true, the loop starts at index 1 and yields two rows,
        // quality and report. menuItems must already be filled, which onCreateView does just
        // before calling this.
        for (int i = isPrivateVideo ? 1 : 0; i < length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("image", menuIcons[i]);
            map.put("title", menuItems[i]);
            mapList.add(map);
        }
        return mapList;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Showing an already added dialog again is ignored instead of adding a second copy.
        if (!isAdded())
            super.show(manager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more_sheet, container, false);
        // Binding must come before the list and header code below, which use the bound fields.
        ButterKnife.bind(this, v);
        menuItems = new String[]{getString(R.string.menu_share), getString(R.string.menu_quality), getString(R.string.menu_report)};
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), buildMenuItems(), R.layout.more_bottom_list_item, menuKeys, menuIconIds);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        bindAppInfo();
        bindDeviceInfo();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().setAttributes(params);
        mAppIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an app the icon click does nothing and the sheet stays open.
                if (null != app) {
                    AppActivity.launch(getActivity(), app);
                    dismiss();
                }
            }
        });
        return v;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void bindAppInfo() {
        if (app != null) {
            mAppName.setText(app.label);
            mPlatform.setText(app.platform);
            mModel.setText(app.package_name);
            Picasso.with(getActivity()).load(app.icon.small_url)
                    .placeholder(R.drawable.app_placeholder).fit().into(mAppIconView);
            // Only an Android app with a package name gets the action button; the installed state
            // is read once here and reused by the click below.
            if ("android".equalsIgnoreCase(app.platform)
                    && !TextUtils.isEmpty(app.package_name)) {
                isInstalled = AppInstallUtils.isAppInstalled(getActivity(), app.package_name);
                if (isInstalled)
                    mAppActionView.setText(R.string.activity_account_btn_open);
                else
                    mAppActionView.setText(R.string.activity_account_btn_install);
                mAppActionView.setVisibility(View.VISIBLE);
                mAppActionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the installed app, otherwise starts an install using the package
                        // name and detail url, then closes the sheet either way.
                        if (isInstalled) {
                            AppInstallUtils
                                    .launchApp(getActivity(),
                                            app.package_name);
                        } else {
                            AppInstallUtils.
                                    installApp(getActivity(),
                                            app.package_name,
                                            app.detail_url
                                    );
                        }
                        dismiss();
                    }
                });
            } else {
                mAppActionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after bindAppInfo, so when a device is present its release and model replace the app's
     * platform and package name in the same two fields.
     */
    private void bindDeviceInfo() {
        if (null != device) {
            if ("android".equalsIgnoreCase(device.platform)) {
                mPlatform.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_platform_android, 0, 0, 0);
                mModel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_model_android, 0, 0, 0);
            } else {
                mPlatform.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_platform_ios, 0, 0, 0);
                // Any platform other than Android gets the iOS icons; a model string containing
                // "iPad" picks the tablet icon, and all others the phone icon.
                if (device.model.indexOf("iPad") != -1)
                    mModel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_model_ipad, 0, 0, 0);
                else
                    mModel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_model_iphone, 0, 0, 0);
            }
            mPlatform.setText(device.platform_release);
            mModel.setText(device.model);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is passed through unchanged, so for a private video position 0 is quality,
        // not share, and the listener must allow for the skipped row.
        if (null != itemClickListener) {
            itemClickListener.onItemClick(parent, view, position, id);
        }
    }
}
