/*
 * Shows a dialog that lists permissions as switch rows and lets the user grant the missing ones
 * one at a time. A PermissionBuilder collects the title, listeners and items, and each
 * PermissionItem checks its grant state when it is added. build() hands the builder to a new
 * fragment, and showDialog either calls the confirm listener at once when every item is granted or
 * shows the dialog. Tapping an ungranted row requests a runtime permission or opens the overlay
 * settings screen. The result callbacks then update that item, enable confirm once all items are
 * granted, and refresh the list.
 */
package tv.shou.android.ui.record;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.util.AppUtils;
import tv.shou.android.util.SystemUtils;

public class PermissionFragment extends DialogFragment {

  @BindView(R.id.bn_cancel) TextView mCancelButton;
  @BindView(R.id.bn_confirm) TextView mConfirmButton;
  @BindView(R.id.listView) ListView mListView;
  @BindView(android.R.id.title) TextView mTitle;
  @BindView(android.R.id.icon) ImageView mIcon;
  @BindView(android.R.id.content) TextView mContent;

  /**
   * Set only through newInstance, so a fragment the system recreates with its no-argument
   * constructor has null here, and updateViews dismisses it.
   */
  private PermissionBuilder config;
  /**
   * Created in updateViews only when there are items; both result callbacks call
   * notifyDataSetChanged on it.
   */
  private BaseAdapter adapter;

  public static PermissionFragment newInstance(PermissionBuilder builder) {
    PermissionFragment fragment = new PermissionFragment();
    fragment.setConfig(builder);
    return fragment;
  }

  private void setConfig(PermissionBuilder config) {
    this.config = config;
  }

  public PermissionBuilder getConfig() {
    return config;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent,
      Bundle savedInstanceState) {
    View content = inflater.inflate(R.layout.fragment_permisson, parent);

    ButterKnife.bind(this, content);

    // Default cancel action, which simply dismisses; updateViews runs after this and replaces it
    // when the builder supplies a cancel listener.
    mCancelButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
      }
    });
    updateViews();

    return content;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    // When no dialog exists, turning dialog mode off before the superclass call keeps
    // DialogFragment from attaching the view to a dialog, so the fragment behaves as an embedded
    // view.
    if (getDialog() == null) {
      setShowsDialog(false);
    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override public void onResume() {
    if (getDialog() != null) {
      // Sizes the window to wrap its content; this is done on resume, when the dialog window
      // exists.
      getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    super.onResume();
  }

  @Override public void onDismiss(DialogInterface dialog) {
    // Forwards the dismissal to the builder's listener before the default handling runs.
    if (config != null && config.dismissListener != null) {
      config.dismissListener.onDismiss(dialog);
    }
    super.onDismiss(dialog);
  }

  private void updateViews() {
    // Without a configuration there is nothing to show, so the fragment closes itself.
    if (config == null) {
      dismiss();
      return;
    }

    // Title, content and icon are shown only when set; otherwise they keep the visibility the
    // layout gives them.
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

    // Confirm appears only when a listener is set; the listener receives this fragment, and the
    // fragment does not dismiss itself on confirm.
    if (config.confirmListener != null) {
      mConfirmButton.setVisibility(View.VISIBLE);
      mConfirmButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          config.confirmListener.onAction(PermissionFragment.this);
        }
      });
    }

    if (config.cancelListener != null) {
      mCancelButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          config.cancelListener.onAction(PermissionFragment.this);
        }
      });
    }

    // The list is shown only for a non-empty item list.
    if (config.items != null && config.items.size() > 0) {
      mListView.setVisibility(View.VISIBLE);
      adapter = new BaseAdapter() {
        @Override public Object getItem(int position) {
          return getItemAt(position);
        }

        @Override public int getCount() {
          return config.items.size();
        }

        public PermissionItem getItemAt(int position) {
          return config.items.get(position);
        }

        @Override public long getItemId(int position) {
          return position;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override public View getView(int position, View convertView, ViewGroup parent) {
          View view = convertView;
          if (view == null) {
            view = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_permisson_item, parent, false);
          }

          PermissionItem item = getItemAt(position);
          // The item layout's root must be a SwitchCompat because the view is cast directly; the
          // switch mirrors item.granted and is redrawn on each notifyDataSetChanged.
          SwitchCompat button = (SwitchCompat) view;
          button.setText(item.label);
          // In right-to-left layouts the icon goes on the right, so it stays at the start of the
          // row.
          if (SystemUtils.isRtl()) {
            button.setCompoundDrawables(null, null, loadIconDrawable(item.iconRes), null);
          } else {
            button.setCompoundDrawables(loadIconDrawable(item.iconRes), null, null, null);
          }
          button.setChecked(item.granted);
          return view;
        }

        private Drawable loadIconDrawable(int iconRes) {
          Drawable drawable = ContextCompat.getDrawable(getActivity(), iconRes);
          // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
          // drawable's minimum size; for example, a 24 by 24 icon gets 0, 0, 24, 24.
          drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
          return drawable;
        }
      };

      mListView.setAdapter(adapter);
      mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          PermissionItem item = config.items.get(position);
          // Rows that are already granted do nothing when tapped.
          if (!item.granted) {
            // The overlay permission can't be requested at runtime, so the overlay settings screen
            // for this package opens instead, and onActivityResult rechecks the permission
            // afterwards.
            if (TextUtils.equals(config.items.get(position).permission,
                Manifest.permission.SYSTEM_ALERT_WINDOW)) {
              Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                  Uri.parse("package:" + getContext().getPackageName()));
              startActivityForResult(intent, 1);
              return;
            }
            // The item position doubles as the request code
            requestPermissions(new String[] { config.items.get(position).permission }, position);
          }
        }
      });
    }
  }

  /**
   * Any returning activity, whatever its request code, makes the first overlay item recheck its
   * state; when such an item exists, the early return skips the superclass.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    for (PermissionItem item : config.items) {
      if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(item.permission)) {
        item.granted = hasOverlayPermission(getContext());
        updateConfirmButton();
        adapter.notifyDataSetChanged();
        return;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Returns true for an empty item list, so showDialog then confirms immediately.
   */
  private boolean areAllGranted() {
    for (PermissionItem item : config.items) {
      if (!item.granted) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only enables the button; nothing here disables it again.
   */
  private void updateConfirmButton() {
    if (areAllGranted()) {
      mConfirmButton.setEnabled(true);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // An empty result array, which the platform delivers when a request is interrupted, is
    // ignored.
    if (grantResults.length > 0) {
      // The request code is the row position, so a request from row 2 updates items.get(2); only
      // the first result is read because each request carries one permission.
      PermissionItem item = config.items.get(requestCode);
      item.granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

      updateConfirmButton();
      adapter.notifyDataSetChanged();
    }
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Removes the dialog's title bar; the feature must be requested before content is set, which
    // is why this runs on the freshly created dialog.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  public void showDialog(FragmentManager manager) {
    // When nothing is missing, the dialog is never shown and the confirm listener receives null
    // instead of a fragment.
    if (areAllGranted()) {
      if (config.confirmListener != null) {
        config.confirmListener.onAction(null);
      }
      return;
    }

    // Skips showing when the fragment is already attached, so repeated calls don't add it twice.
    if (!isAdded()) {
      super.show(manager, "PERMISSIONFRAGMENT");
    }
  }

  /**
   * Fluent builder: each setter returns this so calls chain, and build wraps the builder in a new
   * fragment that keeps it as its configuration.
   */
  public static class PermissionBuilder {
    // Context
    private Context context;
    private String title;
    private String content;
    private int iconRes;
    private PermissionAction confirmListener;
    private PermissionAction cancelListener;
    private DialogInterface.OnDismissListener dismissListener;
    private List<PermissionItem> items;
    /**
     * Read once from AppUtils.canDrawOverlays in the constructor; addItem uses it to decide
     * whether an overlay item is kept.
     */
    private boolean overlayAllowed;

    public PermissionBuilder(Context context) {
      this.context = context;
      this.overlayAllowed = AppUtils.canDrawOverlays(context);
    }


    public PermissionBuilder setTitle(String title) {
      this.title = title;
      return this;
    }

    public PermissionBuilder setConfirmListener(PermissionAction listener) {
      this.confirmListener = listener;
      return this;
    }

    public PermissionBuilder setCancelListener(PermissionAction listener) {
      this.cancelListener = listener;
      return this;
    }

    public PermissionBuilder setDismissListener(DialogInterface.OnDismissListener listener) {
      this.dismissListener = listener;
      return this;
    }

    /**
     * Items keep the order in which they were added, and that order is also their row position and
     * request code. An overlay item is dropped when overlayAllowed is false, while every other
     * permission is added, duplicates included.
     */
    public PermissionBuilder addItem(String label, String permission, int iconRes) {
      if (items == null) {
        items = new ArrayList<>();
      }
      if (TextUtils.equals(Manifest.permission.SYSTEM_ALERT_WINDOW, permission)) {
        if (overlayAllowed) {
          items.add(new PermissionItem(label, permission, iconRes, context));
        }
      } else {
        items.add(new PermissionItem(label, permission, iconRes, context));
      }
      return this;
    }

    public PermissionFragment build() {
      return newInstance(this);
    }
  }

  /**
   * Holds one row; granted is checked against the context when the item is made and later
   * rewritten by the fragment's result callbacks.
   */
  private static class PermissionItem {
    public final String label;
    public final String permission;
    public final int iconRes;
    public boolean granted;

    public PermissionItem(String label, String permission, int iconRes, Context context) {
      this.label = label;
      this.permission = permission;
      this.iconRes = iconRes;
      // Overlay access is not a runtime permission, so it is checked through Settings rather than
      // checkSelfPermission.
      if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
        this.granted = hasOverlayPermission(context);
      } else if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
        this.granted = true;
      } else {
        this.granted = false;
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  private static boolean hasOverlayPermission(Context context) {
    // Settings.canDrawOverlays exists only from API 23, and below Marshmallow overlay drawing
    // needs no user grant, so it counts as granted.
    if (SystemUtils.isAtLeastMarshmallow()) {
      return Settings.canDrawOverlays(context);
    }
    return true;
  }

  /**
   * Callback for the confirm and cancel buttons; the argument is the fragment, or null when
   * showDialog skips the dialog.
   */
  public interface PermissionAction {
    void onAction(PermissionFragment fragment);
  }
}
