package tv.shou.android.ui.profile.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import tv.shou.android.R;
import tv.shou.android.api.ServerAPI;
import tv.shou.android.ui.error.ErrorHandler;

/**
 * Lets the user pick the region of the live server that broadcasts go to. A region is handed on
 * once ServerAPI gives a server for it.
 */
public class ServerPickerDialog extends DialogFragment {

    public interface ServerPickedListener {
        void onServerPicked(String label, String region);
    }

    private ServerPickedListener listener;

    public void setOnServerPickedListener(ServerPickedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] labels = getResources().getStringArray(R.array.server_region_labels);
        final String[] regions = getResources().getStringArray(R.array.server_region_values);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pref_title_misc_server)
                .setItems(labels, (dialog, which) -> new ServerAPI().getServerAddress(regions[which])
                        .subscribe(server -> listener.onServerPicked(labels[which], regions[which]),
                                ErrorHandler::handle))
                .create();
    }
}
