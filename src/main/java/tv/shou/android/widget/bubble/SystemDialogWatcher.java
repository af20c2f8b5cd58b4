/*
 * Watches the broadcast sent when system dialogs close and tells a listener whether the Home key
 * or the recent apps key caused it, going by the reason extra. The receiver is created by
 * setListener, so it must be called before start; start and stop do nothing without it.
 */
package tv.shou.android.widget.bubble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SystemDialogWatcher {

    /**
     * Callbacks from the system home key receiver.
     */
    public static interface HomeKeyListener {

        void onHomeKey();

        void onRecentApps();
    }

    /**
     * Receiver for intents that listens for keys being pressed for the Home
     * Button requests
     */
    class DialogReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";

        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts with no reason, or with a reason other than these two, are ignored.
                if (reason != null && listener != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        listener.onHomeKey();
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        listener.onRecentApps();
                    }
                }
            }
        }
    }

    private Context context;
    private IntentFilter filter;
    private HomeKeyListener listener;
    private DialogReceiver receiver;

    public SystemDialogWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
        // A new receiver is made on every call, so start and stop should pair with the same
        // receiver.
        receiver = new DialogReceiver();
    }

    public void start() {
        if (receiver != null) {
            // The receiver gets callbacks only between start and stop.
            context.registerReceiver(receiver, filter);
        }
    }

    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }
}
