/*
 * Shows a dialog listing the folders directly under a path given as an argument, sorted by name.
 * Tapping a folder reports its full path to the listener, OK reports the starting path, and Cancel
 * reports cancellation. The listener must be set before the dialog is used.
 */
package tv.shou.android.ui.profile.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick a folder: the given one (OK) or one of the folders under it.
 */
public class DirectoryPickerDialog extends DialogFragment {

    public interface DirectoryPickedListener {
        void onDirectoryPicked(String path);

        void onCancelled();
    }

    private DirectoryPickedListener listener;

    /**
     * The "title" and "path" keys must match the ones onCreateDialog reads from the arguments.
     */
    public static DirectoryPickerDialog newInstance(String title, String path) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("path", path);
        DirectoryPickerDialog dialog = new DirectoryPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDirectoryPickedListener(DirectoryPickedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final File dir = new File(getArguments().getString("path"));
        final List<String> names = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory, so the list stays
        // empty and only OK and Cancel remain.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) names.add(file.getName());
            }
        }
        // Sorting before toArray keeps item indexes aligned with names: folders "b" and "a" become
        // ["a","b"], so tapping item 1 picks dir/b.
        Collections.sort(names);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(names.toArray(new String[0]), (dialog, which) ->
                        listener.onDirectoryPicked(new File(dir, names.get(which)).getPath()))
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        listener.onDirectoryPicked(dir.getPath()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancelled())
                .create();
    }
}
