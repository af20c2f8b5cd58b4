/*
 * Watches accessibility events and, while screen recording type 0, 2 or 3 is active, asks
 * ScreenBroadcasts to block or resume the screen as the focused content changes.
 * onServiceConnected loads the ignore list and marks the service enabled in the key-value store,
 * and onDestroy clears that mark. shouldBlock picks the outcome from the privacy-mode preference.
 */
package tv.shou.android.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;


import java.util.Arrays;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.api.model.AppInfo;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.util.AppUtils;

public class ShouAccessibilityService extends AccessibilityService {

  private KeyValueStore prefs;
  private List<String> ignoredApps;
  /**
   * Remembers the last broadcast sent, so a block or resume goes out only when the decision
   * changes.
   */
  private boolean blockingActive;
  private String lastPackage;

  public static void blockScreen(Context ctx) {
    ScreenBroadcasts.blockScreen(ctx);
  }

  public static void resumeScreen(Context ctx) {
    ScreenBroadcasts.resumeScreen(ctx);
  }

  @Override protected void onServiceConnected() {
    super.onServiceConnected();

    prefs = new KeyValueStore();
    // Stores that the service is running; onDestroy stores false again.
    prefs.putBoolean("key_accessibility_enable", true);
    ignoredApps = Arrays.asList(getResources().getStringArray(R.array.ignore_apps));
  }

  @Override public void onInterrupt() { }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    switch (event.getEventType()) {
      case AccessibilityEvent.TYPE_VIEW_FOCUSED:
      case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
      case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
        if (isIgnored(event)) return;
        int screenMode = ScreenWorkerService.getRecordingType(this);
        if (screenMode == 2 ||
            screenMode == 0 ||
            screenMode == 3) {
          if (!blockingActive && shouldBlock(event)) {
            blockScreen(this);
            blockingActive = true;
          } else if (blockingActive && !shouldBlock(event)) {
            resumeScreen(this);
            blockingActive = false;
          }
        }
        break;
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();

    prefs.putBoolean("key_accessibility_enable", false);
  }

  /**
   * Password events are never ignored; other events are ignored when their package name is empty
   * or listed in ignore_apps.
   */
  private boolean isIgnored(AccessibilityEvent event) {
    return !event.isPassword() && (
              TextUtils.isEmpty(event.getPackageName()) ||
              ignoredApps.contains(event.getPackageName())
        );
  }

  /**
   * The mode defaults to 2. Mode 0 blocks password fields and apps named in the comma-separated
   * blacklist, mode 1 blocks everything, and 2 or any other value blocks nothing.
   */
  private boolean shouldBlock(AccessibilityEvent event) {
    int mode = prefs.getInt("key_streaming_privacy_mode", 2);
    boolean block = true;
    switch (mode) {
      case 0: {
        if (!event.isPassword()) {
          String blackListStr = prefs.getString(
              "key_apps_blacklist", "");
          List<String> blacklist = Arrays.asList(blackListStr.split(","));
          String appName = resolveAppName(event.getPackageName().toString());
          if (blacklist == null || !blacklist.contains(appName)) {
            block = false;
          }
        }
        break;
      }
      case 1: {
        break;
      }
      case 2: {
        block = false;
        break;
      }
      default: {
        block = false;
        break;
      }
    }
    return block;
  }

  /**
   * Below Lollipop, the name comes from AppUtils.getAppInfo when found. From Lollipop on, the name
   * is returned unchanged, and a broadcast to this app carries it, skipped when it repeats
   * lastPackage.
   */
  private String resolveAppName(String aPackageName) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      AppInfo info = AppUtils.getAppInfo(this, aPackageName);
      if (info != null) aPackageName = info.packageName;
    } else {
      if (TextUtils.equals(lastPackage, aPackageName)) return aPackageName;

      Intent intent = new Intent("tv.shou.android.action_determin_application");
      intent.setPackage(getPackageName());
      intent.putExtra("packageName", aPackageName);
      sendBroadcast(intent);
    }
    lastPackage = aPackageName;
    return aPackageName;
  }
}
