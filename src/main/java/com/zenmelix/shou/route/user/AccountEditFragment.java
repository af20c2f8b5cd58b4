/*
 * Lets the signed-in user edit their profile: username, display name, biography, archive setting,
 * avatar and cover image. onActivityCreated fills the bound views from the stored account. Each
 * image click area goes through a permission check, a temporary file and a chooser, then a crop
 * screen whose result URI is kept for the next save. The update button builds an Account from the
 * form and the cropped images and sends it. On success it stores the returned user, posts a
 * profile event and closes the activity; on failure it shows a message matched to the exception
 * type and re-enables the button. onActivityResult treats request codes 0 and 2 as chooser results
 * and 1 and 3 as the crop results it starts itself.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.Gson;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.base.BaseFragment3;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.event.EventBus;
import com.zenmelix.shou.event.ProfileUpdateEvent;
import com.squareup.picasso.Picasso;

import e.f_2;

import io.vec.util.AppInstallUtils;
import io.vec.util.DeviceUtil;
import io.vec.util.DimenUtils;
import io.vec.util.ImageCropperActivity;
import io.vec.util.ImageUtils;
import io.vec.util.StringUtil;
import io.vec.util.ToastUtil;
import io.vec.util.Tracker;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.shou.android.R;

public class AccountEditFragment extends BaseFragment3 {

    // Bind views
    @Bind(R.id.account_username)
    EditText usernameView;
    @Bind(R.id.account_name)
    EditText displayNameView;
    @Bind(R.id.account_biography)
    EditText biographyView;
    @Bind(R.id.account_avatar)
    ImageView avatarView;
    @Bind(R.id.account_avatar_click)
    ImageView avatarViewClick;

    @Bind(R.id.account_cover)
    ImageView coverView;
    @Bind(R.id.account_cover_click)
    View coverViewClick;

    @Bind(R.id.archive_casts)
    CheckBox archiveView;
    @Bind(R.id.cover_layout)
    FrameLayout coverLayout;

    // Fields
    private Uri avatarUri, coverUri;
    /**
     * Temporary files created in launchImageCapture before a chooser opens. onActivityResult falls
     * back to them when the chooser returns no data or a camera result.
     */
    private Uri pendingAvatarUri, pendingCoverUri;

    // API clients
    private UserAPI userApi;
    /**
     * Sends the edited Account in the update handler; userApi is used both to read the account at
     * start and to save the returned user.
     */
    private AccountAPI accountApi;
    /**
     * Account read from UserAPI in onActivityCreated; its id goes into the ProfileUpdateEvent
     * after a save.
     */
    private User user;
    /**
     * Set from the update request in the save handler; onDestroy calls b() on it only when it is
     * not null.
     */
    private f_2 subscription;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Tracker.trackScreen(getActivity(), "com.zenmelix.shou.route.user.AccountEditFragment");

        // Init API clients
        userApi = new UserAPI(getActivity());
        accountApi = new AccountAPI(getActivity());

        // user is dereferenced right below, so getAccount must return an account whenever this
        // screen opens.
        user = userApi.getAccount();

        // Set user info
        usernameView.setText(user.username);
        displayNameView.setText(user.display_name);
        biographyView.setText(user.biography);
        archiveView.setChecked(user.archive_casts);

        // Without an avatar the default drawable is set directly; with one, the same drawable
        // shows as a placeholder while Picasso loads the medium-size URL scaled to fit the view.
        if (user.avatar != null) {
            Picasso.with(getActivity()).load(user.avatar.medium_url).placeholder(R.drawable.person_image_empty).fit().into(avatarView);
        } else {
            // Default fallback avatar
            avatarView.setImageResource(R.drawable.person_image_empty);
        }

        if (user.cover != null) {
            // The cover also uses centerCrop, so the image fills the view without distortion.
            Picasso.with(getActivity()).load(user.cover.medium_url).placeholder(R.drawable.cast_placeholder_black).fit().centerCrop().into(coverView);
        } else {
            // Default fallback cover
            coverView.setImageResource(R.drawable.cast_placeholder_black);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_edit, container, false);
        // Binding has to happen before the view fields below are read; otherwise coverLayout and
        // the click views are still null.
        ButterKnife.bind(this, view);

        int screenWidth = DeviceUtil.getScreenSize(getContext()).x;
        int screenHeight = DeviceUtil.getScreenSize(getContext()).y;
        // The cover is sized 16:9 from the shorter screen side, so it fits in both orientations.
        // For example, a 1080 x 1920 screen gives 9 * 1080 / 16 = 607 px after integer division,
        // and 40 dp is then added for the layout height.
        int coverHeight = (screenWidth < screenHeight) ? ((9 * screenWidth) / 16) : ((9 * screenHeight) / 16);

        ViewGroup.LayoutParams params = coverLayout.getLayoutParams();
        params.height = coverHeight + DimenUtils.dpToPx(getContext(), 40.0F);
        coverLayout.setLayoutParams(params);

        // Set click listeners
        avatarViewClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 selects the avatar flow. The same value becomes the permission request code
                // and the type passed to launchImageCapture.
                checkPermissionsAndPick(0);
            }
        });

        coverViewClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 selects the cover flow, used the same way as the avatar's 0.
                checkPermissionsAndPick(1);
            }
        });

        // Update button shows endless progress
        final ActionProcessButton updateButton = (ActionProcessButton) view.findViewById(R.id.account_update_btn);
        updateButton.setMode(ActionProcessButton.Mode.ENDLESS);

        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                final String username = usernameView.getText().toString();
                final String displayName = displayNameView.getText().toString();
                final String biography = biographyView.getText().toString();

                // An empty username ends the click before any request, with the generic failure
                // toast and the button left enabled.
                if (TextUtils.isEmpty(username)) {
                    // Validate just username here
                    ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_toast_profile_update_failed), 0);
                    return;
                }

                Account account = new Account();
                account.username = username;
                account.display_name = displayName;
                account.biography = biography;
                // A URI is set only after the matching crop has finished, so an image the user did
                // not change is passed here as null.
                account.avatar_base64 = ImageUtils.encodeBase64(getContext(), avatarUri);
                account.cover_base64 = ImageUtils.encodeBase64(getContext(), coverUri);
                account.archive_casts = archiveView.isChecked();

                ShouApplication.trackEvent(getActivity(), "Content saving sharing", "Account edit", account.username);
                // The button stays disabled in progress mode until one of the two callbacks below
                // runs; success leaves it disabled because the activity finishes.
                view.setEnabled(false);
                updateButton.setProgress(1);
                getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

                // The first callback receives the updated user and the second the error. The
                // returned object is kept in subscription so onDestroy can reach it.
                subscription = e.a.a.a_2.a(AccountEditFragment.this, accountApi.update(account)).a(new e.c.b_2() {
                    @Override
                    public void call(Object o) {
                        onUpdated((User) o);
                    }

                    public void onUpdated(User user) {
                        userApi.saveAccount(user);
                        // The event mixes the typed username and display name with the biography
                        // and avatar from the server's returned user, and uses the id of the
                        // account loaded at start.
                        EventBus.getInstance().post(new ProfileUpdateEvent(
                                AccountEditFragment.this.user.id,
                                3,
                                username,
                                displayName,
                                user.biography,
                                user.avatar
                        ));

                        // Progress 100 marks completion before the success toast, and finish then
                        // closes the host activity and this screen with it.
                        updateButton.setProgress(100);
                        ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_toast_profile_update_success), 1);
                        getActivity().finish();
                    }
                }, new e.c.b_2() {
                    @Override
                    public void call(Object o) {
                        onFailed((Throwable) o);
                    }

                    public void onFailed(Throwable throwable) {
                        // Each known BaseAPI exception maps to its own message; any other
                        // throwable gets the generic update-failed toast.
                        if (throwable instanceof BaseAPI.NoConnectionException) {
                            ToastUtil.show(getActivity(), 0, getString(R.string.toast_api_error_no_connection), 0);
                        } else if (throwable instanceof BaseAPI.SignUpFailedException) {
                            // Handle sign up failed with error description
                            String[] errors = new Gson().fromJson(throwable.getMessage(), String[].class);
                            // The exception message is parsed above as a JSON array of strings;
                            // its entries are joined with this separator to form the dialog body.
                            String bullet = String.format("%C ", 8226);
                            String body = StringUtil.join(bullet, errors);
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(body)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        } else if (throwable instanceof BaseAPI.ConnectionTimeoutException) {
                            ToastUtil.show(getActivity(), 0, getString(R.string.toast_api_error_connection_timeout), 0);
                        } else if (throwable instanceof BaseAPI.NotFoundException) {
                            // Unlike the other errors, which pass 0 as the last argument, a
                            // NotFoundException passes 1, as the success toast does, with the
                            // update-required text.
                            ToastUtil.show(getActivity(), 0, getString(R.string.activity_screen_toast_update_required), 1);
                        } else if (throwable instanceof BaseAPI.ServerErrorException) {
                            ToastUtil.show(getActivity(), 0, getString(R.string.toast_api_error_server_5xx), 0);
                        } else {
                            ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_toast_profile_update_failed), 0);
                        }

                        // Setting progress to -1 ends the endless progress started at the click.
                        // The indeterminate bar is hidden and the button re-enabled so the user
                        // can try again.
                        updateButton.setProgress(-1);
                        getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                        view.setEnabled(true);
                    }
                });
            }
        });

        return view;
    }

    /**
     * Requests only the permissions not yet granted and reuses type as the request code, so
     * onRequestPermissionsResult can resume the same pick. When both are already granted, the
     * chooser launches at once without a dialog.
     */
    private void checkPermissionsAndPick(int type) {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        List<String> permissionRequestList = new ArrayList<>();
        for(String permission : permissions) {
            if (android.support.v4.b.b_2.a(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionRequestList.add(permission);
            }
        }

        if (permissionRequestList.size() > 0) {
            // The array is sized to the list, so toArray fills it directly.
            requestPermissions(permissionRequestList.toArray(new String[permissionRequestList.size()]), type);
        } else {
            launchImageCapture(type);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied permission stops the pick. No chooser opens in that case, nor when the
        // request was interrupted and the arrays are empty.
        if (grantResults.length == 0) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // A denied storage permission selects the storage message; anything else selects
                // the camera message.
                Snackbar snackbar = Snackbar.make(avatarView, Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]) ? getString(R.string.permission_storage_denied) : getString(R.string.permission_camera_denied), Snackbar.LENGTH_LONG);
                View snackBarView = snackbar.getView();
                TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                snackbar.show();
                return;
            }
        }

        // Reaching here means every returned permission was granted. requestCode is the type from
        // checkPermissionsAndPick: 0 for avatar, 1 for cover.
        launchImageCapture(requestCode);
    }

    /**
     * Creates a temporary image file and launches the image chooser for it
     */
    private void launchImageCapture(int type) {
        // Locale.US keeps the timestamp digits independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String timeStamp = sdf.format(new Date());
        String imageFileName = type == 0 ? ".AVATAR_" : ".COVER_" + timeStamp + "_";

        try {
            String dirPath = AppInstallUtils.getImageDir(getContext()).getAbsolutePath();
            File directory = new File(dirPath);
            // The image directory and a .nomedia marker are created on demand so the media scanner
            // skips these temporary files; an IOException from any step falls to the catch below.
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File mediaFile = new File(dirPath, ".nomedia");
            if (!mediaFile.exists()) {
                mediaFile.createNewFile();
            }
            // createTempFile inserts a unique part between the prefix and .jpg, so each pick gets
            // a new file.
            File image = File.createTempFile(imageFileName, ".jpg", new File(dirPath));

            // The pending URI is stored before the chooser starts because onActivityResult needs
            // it when the camera writes into that file and returns no data.
            if (type == 0) {
                pendingAvatarUri = Uri.fromFile(image);
                AccountEditActivity.startAvatarChooserForResult(this, pendingAvatarUri);
            } else {
                pendingCoverUri = Uri.fromFile(image);
                AccountEditActivity.startCoverChooserForResult(this, pendingCoverUri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No pending URI is changed on failure, and the toast names the avatar or the cover
            // according to type.
            ToastUtil.show(getActivity(), 0, getString(type == 0 ? R.string.activity_account_choose_avatar_failed : R.string.activity_account_choose_cover_failed), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results leave the current images and URIs as they were.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 0) {
            Uri source = null;
            // A missing intent, or one whose action is ACTION_IMAGE_CAPTURE, counts as a camera
            // result written into the pending file; otherwise the URI from the gallery intent is
            // used.
            if (data == null || (data.getAction() != null && data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
                // Camera
                source = pendingAvatarUri;
            } else if (data != null) {
                // Gallery
                source = data.getData();
                if (source == null) {
                    // Fallback to the temporary image URI
                    source = pendingAvatarUri;
                }
            }

            if (source != null) {
                Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
                intent.setData(source);
                // The cropper's result returns with request code 1, handled below as the avatar
                // crop.
                startActivityForResult(intent, 1);
            } else {
                ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_choose_avatar_failed), 0);
            }
        } else if (requestCode == 1) {
            // Cropped image
            avatarView.setImageURI(data.getData());
            // The cropped URI is both shown and kept; nothing is uploaded until the update button
            // is pressed.
            avatarUri = data.getData();
        } else if (requestCode == 2) {
            Uri source = null;
            if (data == null || (data.getAction() != null && data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
                // Camera
                source = pendingCoverUri;
            } else if (data != null) {
                // Gallery
                source = data.getData();
                if (source == null) {
                    // Fallback to the temporary image URI
                    source = pendingCoverUri;
                }
            }

            if (source != null) {
                Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
                intent.setData(source);
                // The extra tells the cropper this is a cover, and request code 3 routes its
                // result to the cover branch.
                intent.putExtra("type", "cover");
                startActivityForResult(intent, 3);
            } else {
                ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_choose_cover_failed), 0);
            }
        } else if (requestCode == 3) {
            // Cropped image
            coverView.setImageURI(data.getData());
            // As with the avatar, the cropped cover reaches the server only on the next save.
            coverUri = data.getData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (subscription != null) {
            // subscription is set only once a save has started, so a screen closed without saving
            // skips this call.
            subscription.b();
        }
    }
}
