/*
 * Lets a newly registered user edit their profile (username, display name, biography and avatar)
 * before entering the app. ButterKnife fills the view fields in onCreateView, and
 * onActivityCreated then prefills them from the stored account, so binding must come first.
 * Tapping the avatar checks storage and camera permissions, creates an empty temp JPEG in the
 * cache directory and passes its Uri to AccountActivity.chooseAvatar. The image that comes back
 * goes through ImageCropperActivity, and the cropped Uri becomes avatarUri. Submit sends the
 * fields plus the base64 avatar to the account API, saves the returned user and opens the home
 * screen.
 */
package tv.shou.android.ui.login;

import android.Manifest;
import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dd.processbutton.iml.ActionProcessButton;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.shou.android.R;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.User;
import tv.shou.android.base.BackHandlingFragment;
import tv.shou.android.ui.account.ImageCropperActivity;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.home.ScreenActivity;
import tv.shou.android.util.AppUtils;
import tv.shou.android.util.BitmapUtils;

public class SignUpEditFragment extends BackHandlingFragment {

    private AccountAPI accountApi;
    private UserAPI userApi;
    /**
     * Account loaded from local storage in onActivityCreated. It is only used to prefill the form.
     */
    private User user;

    @BindView(R.id.account_username)
    EditText usernameView;
    @BindView(R.id.account_name)
    EditText displayNameView;
    @BindView(R.id.account_biography)
    EditText biographyView;
    @BindView(R.id.account_avatar)
    ImageView avatarView;
    @BindView(R.id.account_text_username)
    TextView textViewUserName;

    /**
     * Uri of the cropped image, null until a crop returns. This is what gets encoded and uploaded.
     */
    private Uri avatarUri;
    /**
     * Uri of the temp file made for a capture. It is used when the result intent carries no image
     * of its own.
     */
    private Uri pendingAvatarUri;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userApi = new UserAPI();
        accountApi = new AccountAPI();
        // The fields of the returned user are read right after, so a stored account must exist
        // when this fragment is shown.
        user = userApi.getAccount();

        // The avatar always starts as the add-photo placeholder, whatever the stored account
        // holds.
        avatarView.setImageResource(R.drawable.profile_photo_add);
        usernameView.setText(user.username);
        displayNameView.setText(user.display_name);
        biographyView.setText(user.biography);
        textViewUserName.setText(getString(R.string.activity_account_text_username, user.username));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_edit, parent, false);
        // Fills the @BindView fields, which onActivityCreated later writes to.
        ButterKnife.bind(this, view);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAvatarPermissions();
            }
        });

        final ActionProcessButton updateBtn = (ActionProcessButton) view.findViewById(R.id.account_update_btn);
        updateBtn.setMode(ActionProcessButton.Mode.ENDLESS);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String username = usernameView.getText().toString();
                String name = displayNameView.getText().toString();
                String bio = biographyView.getText().toString();
                // Only the username is required. Display name and biography may be sent as empty
                // strings.
                if (TextUtils.isEmpty(username)) {
                    Toasty.error(getActivity(), getString(R.string.activity_account_toast_profile_update_failed)).show();
                    return;
                }

                Account account = new Account();
                account.username = username;
                account.display_name = name;
                account.biography = bio;
                // avatarUri is null until an image has been cropped, and it is passed to the
                // encoder either way.
                account.avatar_base64 = BitmapUtils.toBase64(getContext(), avatarUri);

                v.setEnabled(false);
                updateBtn.setProgress(1);
                getActivity().setProgressBarIndeterminateVisibility(true);

                // Bound to the fragment lifecycle, so no Disposable is stored.
                accountApi.update(account).compose(bindToLifecycle()).subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        userApi.saveAccount(user);
                        updateBtn.setProgress(100);
                        // Starting the home screen and finishing this activity keeps back
                        // navigation from returning to the sign-up flow.
                        ScreenActivity.start(getActivity());
                        getActivity().finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Field-level validation messages are shown first, then the general error.
                        ErrorHandler.showValidationErrors(throwable, getActivity());
                        ErrorHandler.showError(throwable, false, false);

                        updateBtn.setProgress(-1);
                        getActivity().setProgressBarIndeterminateVisibility(false);
                        v.setEnabled(true);
                    }
                });
            }
        });
        return view;
    }

    private void requestAvatarPermissions() {
        // Both permissions must be granted before capture starts.
        final String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        List<String> needPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted are requested. For example, if camera was granted
            // earlier, only storage is asked for.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(permission);
            }
        }
        if (needPermissions.size() > 0) {
            // The request code is not checked in onRequestPermissionsResult, which handles every
            // result the same way.
            requestPermissions(needPermissions.toArray(new String[needPermissions.size()]), 100);
        } else {
            startImageCapture();
        }
    }

    private void startImageCapture() {
        // The timestamp has one-second resolution. createTempFile adds its own digits, so two
        // captures in the same second still get distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The leading dot makes the file a hidden file on the file system.
        String fileNamePrefixWithPoint = ".AVATAR_" + timeStamp + "_";
        try {
            String cacheDirPath = AppUtils.getCacheDirectory(getContext()).getAbsolutePath();
            File dir = new File(cacheDirPath);

            // Creates the cache directory if it is missing. If it still doesn't exist, the file
            // calls below throw IOException and reach the catch.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A .nomedia file tells the Android media scanner to skip this directory, so temp
            // avatars are not indexed as media.
            File noMediaFile = new File(cacheDirPath, ".nomedia");
            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile();
            }

            // The file exists, empty, once this returns. Its Uri is handed on so a capture can
            // write into it.
            File image = File.createTempFile(
                    fileNamePrefixWithPoint,       /* prefix */
                    ".jpg",          /* suffix */
                    new File(cacheDirPath)         /* directory */
            );

            // Stored before launching so onActivityResult can fall back to it.
            pendingAvatarUri = Uri.fromFile(image);
            AccountActivity.chooseAvatar(this, pendingAvatarUri);
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException while creating the marker or temp file ends here with a toast, and
            // chooseAvatar is not called.
            Toasty.error(getActivity(), getString(R.string.activity_account_choose_avatar_failed)).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first denied permission is reported, and capture does not start. An empty
        // result array means the request was interrupted, so capture does not start either.
        if (grantResults.length == 0) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                boolean storageDenied = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]);
                Snackbar snackbar = Snackbar.make(avatarView,
                        getString(storageDenied ? R.string.permission_storage_denied : R.string.permission_camera_denied),
                        Snackbar.LENGTH_LONG);
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                snackbar.show();
                return;
            }
        }
        startImageCapture();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                Uri imageUri = null;
                // A gallery pick carries the image in data. A camera capture comes back with no
                // intent or with the IMAGE_CAPTURE action, and the photo is in pendingAvatarUri.
                if (data != null && (data.getAction() == null ||
                        !data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
                    // not from camera
                    imageUri = data.getData();
                    if (imageUri == null) {
                        imageUri = pendingAvatarUri;
                    }
                } else {
                    imageUri = pendingAvatarUri;
                }

                if (imageUri != null) {
                    final Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
                    intent.setData(imageUri);
                    // Request code 1 brings the cropped result back into the branch below.
                    startActivityForResult(intent, 1);
                } else {
                    Toasty.error(getActivity(), getString(R.string.activity_account_choose_avatar_failed)).show();
                }
            } else if (requestCode == 1) {
                // The cropper's result intent carries the cropped image Uri. It is shown
                // immediately and kept in avatarUri for upload.
                avatarView.setImageURI(data.getData());
                avatarUri = data.getData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
