/*
 * Lets a signed-in user edit the stored account's username, display name, biography and avatar,
 * then sends the changes to the server. onCreateView binds the views and wires the avatar and
 * update buttons, and onActivityCreated then fills the fields from the locally stored account.
 * Choosing an avatar runs as a chain: permission check, optional permission request, creating a
 * temp image file, the chooser (result for request code 0), then the cropper (request code 1),
 * which leaves the cropped image's uri in avatarUri. The update button sends that avatar with the
 * text fields, and on success stores the returned user, posts a profile event and moves on to the
 * account screen.
 */
package com.zenmelix.shou.route.user;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.Gson;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.event.EventBus;
import com.zenmelix.shou.event.ProfileUpdateEvent;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import io.vec.util.AppInstallUtils;
import io.vec.util.ImageCropperActivity;
import io.vec.util.ImageUtil;
import io.vec.util.ScreenTracker;
import io.vec.util.StringUtil;
import io.vec.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.shou.android.R;

public class SignUpEditFragment extends BaseFragment {

    /**
     * Uri of the cropped avatar, set only when the cropper returns RESULT_OK; it stays null if the
     * user never picks an avatar, and it is what gets encoded on update.
     */
    private Uri avatarUri;
    /**
     * Uri of the temp file made in launchAvatarCapture and given to the chooser; onActivityResult
     * falls back to it when the result carries no uri of its own.
     */
    private Uri pendingAvatarUri;
    private UserAPI userApi;
    private AccountAPI accountApi;
    /**
     * The most recent update request, kept so onDestroy can unsubscribe it; each click overwrites
     * it.
     */
    private Subscription subscription;
    /**
     * Account read from local storage in onActivityCreated; its id, not anything typed, goes into
     * the ProfileUpdateEvent.
     */
    private User user;

    @Bind(R.id.account_username)
    EditText usernameView;
    @Bind(R.id.account_name)
    EditText displayNameView;
    @Bind(R.id.account_biography)
    EditText biographyView;
    @Bind(R.id.account_avatar)
    ImageView avatarView;
    @Bind(R.id.account_text_username)
    TextView textViewUserName;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ScreenTracker.trackScreen(getActivity(), "com.zenmelix.shou.route.user.SignUpEditFragment");

        userApi = new UserAPI(getActivity());
        accountApi = new AccountAPI(getActivity());
        // onActivityCreated runs after onCreateView, so the bound views exist by the time they are
        // filled here. The avatar always starts as the "add photo" placeholder, not the account's
        // current picture.
        user = userApi.getAccount();
        avatarView.setImageResource(R.drawable.profile_photo_add);
        usernameView.setText(user.username);
        displayNameView.setText(user.display_name);
        biographyView.setText(user.biography);
        // The username label is formatted from the stored username and does not follow later edits
        // to the field.
        textViewUserName.setText(getString(R.string.activity_account_text_username, user.username));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items the host activity added, so only this fragment's menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.menu_sign_up_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Skip leaves without sending any of the edits; the framework's result is still returned
        // for every item.
        if (item.getItemId() == R.id.action_skip) {
            AccountActivity.startScreenAndFinish(getActivity());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_up_edit, container, false);
        // Binding must come before the listeners below, which use avatarView.
        ButterKnife.bind(this, rootView);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAvatarPermissions();
            }
        });

        final ActionProcessButton buttonUpdate = (ActionProcessButton) rootView.findViewById(R.id.account_update_btn);
        // The button's progress is used as a state: 1 while the request runs, 100 on success and
        // -1 on failure.
        buttonUpdate.setMode(ActionProcessButton.Mode.ENDLESS);

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String username = usernameView.getText().toString();
                final String displayName = displayNameView.getText().toString();
                final String biography = biographyView.getText().toString();

                // Only the username is required; an empty display name or biography is sent as is.
                if (TextUtils.isEmpty(username)) {
                    ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_toast_profile_update_failed), Toast.LENGTH_SHORT);
                } else {
                    Account account = new Account();
                    account.username = username;
                    account.display_name = displayName;
                    account.biography = biography;
                    // Encodes the cropped avatar the user picked, if any, together with the text
                    // fields.
                    account.avatar_base64 = ImageUtil.toBase64(getContext(), avatarUri);

                    ShouApplication.trackEvent(getActivity(), "Content saving sharing", "Account edit", account.username);

                    // Disabling the button stops a second update from starting while one is
                    // pending; only the error path turns it back on, since success leaves the
                    // screen.
                    v.setEnabled(false);
                    buttonUpdate.setProgress(1);
                    getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
                    // bindFragment ties the request's callbacks to this fragment's lifecycle.
                    subscription = AppObservable.bindFragment(SignUpEditFragment.this, accountApi.update(account)).subscribe(new Action1<User>() {
                                @Override
                                public void call(User updatedUser) {
                                    userApi.saveAccount(updatedUser);

                                    // The event mixes the typed username and display name with the
                                    // biography and avatar returned by the server.
                                    EventBus.getDefault().post(new ProfileUpdateEvent(user.id, 3, username, displayName, updatedUser.biography, updatedUser.avatar));

                                    buttonUpdate.setProgress(100);
                                    AccountActivity.startScreenAndFinish(getActivity());
                                    ShouApplication.trackEvent(getActivity(), "Detect report", "Sign up detect", "Sign up success");
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Each error type gets its own message; anything unmatched
                                    // falls through to the generic "update failed" toast.
                                    if (throwable instanceof BaseAPI.NoConnectionException) {
                                        ToastUtil.show(getActivity(), 0, getString(R.string.toast_api_error_no_connection), Toast.LENGTH_SHORT);
                                    } else if (throwable instanceof BaseAPI.SignUpFailedException) {
                                        // For a sign-up failure the exception message is a JSON
                                        // array of strings, joined into one dialog message using
                                        // the character with code point 0x2022 plus a space as
                                        // separator.
                                        String message = StringUtil.join(String.format("%C ", 0x2022), new Gson().fromJson(throwable.getMessage(), String[].class));
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(message)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .create()
                                                .show();
                                    } else if (throwable instanceof BaseAPI.ConnectionTimeoutException) {
                                        ToastUtil.show(getActivity(), 0, getString(R.string.toast_api_error_connection_timeout), Toast.LENGTH_SHORT);
                                    } else if (throwable instanceof BaseAPI.NotFoundException) {
                                        // A not-found error is shown as "update required", with a
                                        // long toast.
                                        ToastUtil.show(getActivity(), 0, getString(R.string.activity_screen_toast_update_required), Toast.LENGTH_LONG);
                                    } else if (throwable instanceof BaseAPI.ServerErrorException) {
                                        ToastUtil.show(getActivity(), 0, getString(R.string.toast_api_error_server_5xx), Toast.LENGTH_SHORT);
                                    } else {
                                        ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_toast_profile_update_failed), Toast.LENGTH_SHORT);
                                    }
                                    // Runs after every error branch to reset the button, hide the
                                    // progress indicator and allow another try.
                                    buttonUpdate.setProgress(-1);
                                    getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                                    v.setEnabled(true);
                                }
                            }
                    );
                }
            }
        });

        return rootView;
    }

    /**
     * Asks only for the permissions not yet granted, with request code 100; when both are already
     * granted it skips the request and starts capture at once.
     */
    private void requestAvatarPermissions() {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
        };
        List<String> permissionRequired = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionRequired.add(permission);
            }
        }
        if (permissionRequired.size() > 0) {
            String[] permissionsRequired = permissionRequired.toArray(new String[permissionRequired.size()]);
            requestPermissions(permissionsRequired, 100);
        } else {
            launchAvatarCapture();
        }
    }

    private void launchAvatarCapture() {
        // Locale.US keeps the timestamp's digits in ASCII whatever the device locale is.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The leading dot hides the file on Unix-like file systems; createTempFile adds random
        // characters after the prefix and ends the name with ".jpg".
        String imageFileName = ".AVATAR_" + timeStamp + "_";
        try {
            String outputDir = AppInstallUtils.getAvatarDir(getContext()).getAbsolutePath();
            File file = new File(outputDir);
            // The result of mkdirs is not checked; if the folder still does not exist, the file
            // calls below throw IOException and the catch shows a toast.
            if (!file.exists())
                file.mkdirs();
            // An empty .nomedia file tells Android's media scanner to leave this folder's images
            // out of the gallery.
            File noMediaFile = new File(outputDir + File.separator + ".nomedia");
            if (!noMediaFile.exists())
                noMediaFile.createNewFile();
            File image = File.createTempFile(imageFileName, ".jpg", new File(outputDir));
            // Stored in a field because the chooser's result comes back later, in
            // onActivityResult.
            pendingAvatarUri = Uri.fromFile(image);
            AccountActivity.startAvatarChooser(this, pendingAvatarUri);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_choose_avatar_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stops at the first denial and shows a single snackbar. Capture starts only when no
        // result is a denial; an empty array means the request was interrupted, so nothing starts.
        if (grantResults.length == 0) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                boolean storageDenied = i < permissions.length
                        && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]);
                Snackbar snack = Snackbar.make(avatarView, getString(storageDenied ? R.string.permission_storage_denied : R.string.permission_camera_denied), Snackbar.LENGTH_LONG);
                View view = snack.getView();
                ((TextView) view.findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                snack.show();
                return;
            }
        }
        launchAvatarCapture();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored for both request codes, so the current avatar stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                Uri uri = null;
                // No data, or a camera-capture action, means the image was written to
                // pendingAvatarUri. A picked image brings its own uri, and pendingAvatarUri is used
                // when that uri is missing.
                if (data == null || (data.getAction() != null && data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
                    uri = pendingAvatarUri;
                } else if (data != null) {
                    uri = data.getData();
                    if (uri == null) {
                        uri = pendingAvatarUri;
                    }
                }
                // If no uri could be found at all, the chain stops with a toast instead of opening
                // the cropper.
                if (uri != null) {
                    Intent cropIntent = new Intent(getActivity(), ImageCropperActivity.class);
                    cropIntent.setData(uri);
                    // Request code 1 routes the cropper's result to the branch below.
                    startActivityForResult(cropIntent, 1);
                } else {
                    ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_choose_avatar_failed), Toast.LENGTH_SHORT);
                }
            } else if (requestCode == 1) {
                // The cropped image is shown right away, and its uri is kept in avatarUri for the
                // next update.
                avatarView.setImageURI(data.getData());
                avatarUri = data.getData();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops a pending update from calling back into views that have been torn
        // down.
        super.onDestroy();
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
