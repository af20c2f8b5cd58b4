/*
 * Shows a dialog that lists runtime permissions as switch rows, lets the user grant each one by
 * tapping it, and reports back through confirm and cancel callbacks. A Builder collects the text,
 * icon, listeners and PermissionItem rows, and each row checks its granted state when it is added;
 * build hands the Builder straight to the fragment, which reads it in setUpViews. Tapping an
 * ungranted row either opens the overlay settings screen or makes a runtime request, and the
 * matching result callback updates that item, may enable the confirm button and redraws the list.
 * show skips the dialog altogether when every item is already granted.
 */
package com.zenmelix.shou;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import io.vec.util.AppInstallUtils;
import io.vec.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;

public class PermissionFragment extends DialogFragment {
    @Bind(R.id.bn_cancel)
    TextView mCancelButton;
    @Bind(R.id.bn_confirm)
    TextView mConfirmButton;
    @Bind(R.id.listView)
    ListView mListView;
    @Bind(android.R.id.title)
    TextView mTitle;
    @Bind(android.R.id.icon)
    ImageView mIcon;
    @Bind(android.R.id.content)
    TextView mContent;
    /**
     * Held only in memory, not in the arguments or saved state, which is why setUpViews must
     * handle a null value.
     */
    private Builder config;
    /**
     * Created in setUpViews only when there are items; both result callbacks call
     * notifyDataSetChanged on it to redraw the switches.
     */
    private BaseAdapter adapter;

    public static final PermissionFragment newInstance(Builder builder) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.setConfig(builder);
        return fragment;
    }

    private void setConfig(Builder builder) {
        this.config = builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permisson, container);
        ButterKnife.bind(this, view);
        // The cancel button starts out just dismissing; setUpViews may replace this listener, so
        // the default must be set before it runs.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setUpViews();
        return view;
    }

    @Override
    public void onResume() {
        // The dialog window is sized to wrap its content on every resume, but only while the
        // fragment is attached to a context.
        if (getContext() != null) {
            Window window = getDialog().getWindow();
            int width = WindowManager.LayoutParams.WRAP_CONTENT;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
        }
        super.onResume();
    }

    private void setUpViews() {
        // A fragment that the system recreated has no Builder, so it closes itself.
        if (config == null) {
            dismiss();
            return;
        }
        // Each optional part is made visible only when it is configured; nothing here hides a part
        // left unset, so its starting visibility comes from the layout.
        if (config.title != null) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(config.title);
        }
        if (config.content != null) {
            mContent.setVisibility(View.VISIBLE);
            mContent.setText(config.content);
        }
        if (config.iconRes != 0) {
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageResource(config.iconRes);
        }
        // The confirm listener receives this fragment, and the click does not dismiss the dialog,
        // so the listener must close it if needed.
        if (config.confirmListener != null) {
            mConfirmButton.setVisibility(View.VISIBLE);
            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    config.confirmListener.onAction(PermissionFragment.this);
                }
            });
        }
        // A cancel listener replaces the default dismiss, so that listener becomes responsible for
        // closing the dialog.
        if (config.cancelListener != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    config.cancelListener.onAction(PermissionFragment.this);
                }
            });
        }
        // With a null or empty item list the list view keeps its layout visibility, and no adapter
        // is created.
        if (config.items != null && config.items.size() > 0) {
            mListView.setVisibility(View.VISIBLE);
            adapter = new BaseAdapter() {
                @Override
                public Object getItem(int position) {
                    return getPermissionItem(position);
                }

                @Override
                public int getCount() {
                    return config.items.size();
                }

                public PermissionItem getPermissionItem(int position) {
                    return config.items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                @TargetApi(23)
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are recycled: a non-null convertView is reused and fully rewritten with
                    // this item's text, icon and checked state.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext())
                                .inflate(R.layout.fragment_permisson_item, parent, false);
                    }
                    PermissionItem item = getPermissionItem(position);
                    // The root view of the item layout must be a SwitchCompat, or this cast fails.
                    SwitchCompat switchView = (SwitchCompat) convertView;
                    switchView.setText(item.name);
                    // The icon goes after the text or before it, as PermissionUtil.useTrailingIcon
                    // decides.
                    if (PermissionUtil.useTrailingIcon()) {
                        switchView.setCompoundDrawables(null, null, loadIcon(item.iconRes), null);
                    } else {
                        switchView.setCompoundDrawables(loadIcon(item.iconRes), null, null, null);
                    }
                    // The switch only reflects item.granted; changes arrive through the result
                    // callbacks, which then redraw the list.
                    switchView.setChecked(item.granted);
                    return convertView;
                }

                private Drawable loadIcon(int iconRes) {
                    // setCompoundDrawables draws nothing for a drawable without bounds, so the
                    // bounds are set to the icon's minimum size before it is used.
                    Drawable icon = ContextCompat.getDrawable(getActivity(), iconRes);
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    return icon;
                }
            };
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps on rows that are already granted do nothing.
                    if (!config.items.get(position).granted) {
                        // The overlay permission cannot be asked for with requestPermissions, so
                        // that row opens the system overlay settings page for this package, and
                        // the answer is read in onActivityResult.
                        if (TextUtils.equals(config.items.get(position).permission,
                                Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getContext().getPackageName()));
                            startActivityForResult(intent, 1);
                        } else {
                            // the item's position is used as the request code
                            requestPermissions(new String[]{config.items.get(position).permission},
                                    position);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant result, so on any activity result the state of the
        // first overlay item is checked again directly; results go to super only when no item asks
        // for the overlay permission.
        for (PermissionItem item : config.items) {
            if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(item.permission)) {
                item.granted = canDrawOverlays(getContext());
                updateConfirmButton();
                adapter.notifyDataSetChanged();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true for an empty list, so a Builder with no retained items counts as fully granted.
     */
    private boolean allGranted() {
        for (PermissionItem item : config.items) {
            if (!item.granted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only ever enables the confirm button, once every item is granted; it never disables it.
     */
    private void updateConfirmButton() {
        if (allGranted()) {
            mConfirmButton.setEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // grantResults is empty when the request is cancelled, and then nothing changes. Example:
        // with CAMERA at 0 and RECORD_AUDIO at 1, tapping row 1 sends code 1, and a granted result
        // marks items.get(1) as granted.
        if (grantResults.length > 0) {
            config.items.get(requestCode).granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            updateConfirmButton();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog default_dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, so it is called here,
        // before the fragment's view is added.
        default_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return default_dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // When all items are granted, including when there are none, the dialog is never shown and
        // the confirm listener receives null instead of a fragment. isAdded keeps a second show of
        // the same instance from adding it twice.
        if (allGranted()) {
            if (config.confirmListener != null) {
                config.confirmListener.onAction(null);
            }
        } else if (!isAdded()) {
            super.show(manager, tag);
        }
    }

    private static boolean canDrawOverlays(Context context) {
        // When PermissionUtil says the overlay permission cannot be checked, it is treated as
        // granted.
        if (PermissionUtil.canCheckOverlayPermission()) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Receives the fragment from button clicks, or null when show skipped the dialog.
     */
    public interface OnActionListener {
        void onAction(PermissionFragment fragment);
    }

    public static class Builder {
        private String title;
        private String content;
        private int iconRes;
        private List<PermissionItem> items;
        private OnActionListener confirmListener;
        private OnActionListener cancelListener;
        private Context context;

        /**
         * Read once from AppInstallUtils when the Builder is made; addItem uses it to keep or drop
         * the overlay permission.
         */
        private boolean showOverlayPermission;

        public Builder(Context context) {
            this.context = context;
            this.showOverlayPermission = AppInstallUtils.shouldShowOverlayPermission(context);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setConfirmListener(OnActionListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public Builder setCancelListener(OnActionListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * The list is created on the first call even if this item is then dropped. An overlay
         * permission item is added only when showOverlayPermission is true; other items are always
         * added.
         */
        public Builder addItem(String name, String permission, int iconRes) {
            if (items == null) {
                items = new ArrayList<>();
            }
            if (showOverlayPermission || !Manifest.permission.SYSTEM_ALERT_WINDOW
                    .equals(permission)) {
                // Each item checks its granted state now, against the Builder's context, so rows
                // start with the current grant status.
                items.add(new PermissionItem(name, permission, iconRes, context));
            }
            return this;
        }

        public PermissionFragment build() {
            return newInstance(this);
        }

        /**
         * Builds and shows in one step under a fixed tag, going through the fragment's show, which
         * may skip the dialog.
         */
        public void show2(FragmentActivity activity) {
            build().show(activity.getSupportFragmentManager(), "PERMISSIONFRAGMENT");
        }
    }

    /**
     * granted is the only mutable field; the fragment updates it from the result callbacks, and
     * the list reads it.
     */
    private static class PermissionItem {
        public final String name;
        public final String permission;
        public final int iconRes;
        public boolean granted;

        public PermissionItem(String name, String permission, int iconRes, Context context) {
            this.name = name;
            this.permission = permission;
            this.iconRes = iconRes;
            // Overlay access is checked through canDrawOverlays; every other permission goes
            // through checkSelfPermission.
            if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                granted = canDrawOverlays(context);
            } else {
                granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager
                        .PERMISSION_GRANTED;
            }
        }
    }
}
