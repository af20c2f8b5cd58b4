/*
 * Lets the signed-in user edit their profile (username, display name, biography, avatar and cover
 * image) and starts separate flows for email and phone. onActivityCreated loads the stored user
 * from UserAPI and fills the views. A tap on the avatar or cover checks storage and camera
 * permissions, creates a temp JPEG in the cache directory, starts a picker, then sends the chosen
 * image through ImageCropperActivity, and the cropped URI is kept in avatarUri or coverUri. The
 * save menu item packs the text fields and Base64 images into an Account, sends it with
 * AccountAPI.update, stores the returned user and finishes the activity. The phone row runs an
 * Account Kit phone login whose token is bound to the account, and the email row opens
 * ShowEmailActivity. Request codes tie each startActivityForResult or permission request to its
 * branch in onActivityResult or onRequestPermissionsResult.
 */
package tv.shou.android.ui.account;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import es.dmoral.toasty.Toasty;

import io.reactivex.functions.Consumer;
import io.vec.util.DeviceInfo;
import tv.shou.android.R;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.AuthToken;
import tv.shou.android.api.model.User;
import tv.shou.android.base.BackHandlingFragment;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.AppUtils;
import tv.shou.android.util.BitmapUtils;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.widget.AccountItem;

public class AccountEditFragment extends BackHandlingFragment {

    /**
     * Codes that onActivityResult dispatches on, so each must be distinct; avatar and cover each
     * have a pick code and a code for the cropped ("edited") result.
     */
    private final int REQUEST_AVATAR = 0;
    private final int REQUEST_AVATAR_EDITED = 1;
    private final int REQUEST_COVER = 2;
    private final int REQUEST_COVER_EDITED = 3;
    private final int REQUEST_MODIFY_EMAIL = 10;
    private final int REQUEST_PHONE_ACCOUNT_KIT = 13;

    //consts
    private final String usernameValid = "0123456789qwertyuiopasdfghjklzxcvbnm_QWERTYUIOPASDFGHJKLZXCVBNM";

    //views
    @BindView(R.id.account_username)
    AccountItem mUsernameAccount;
    @BindView(R.id.account_display_name)
    AccountItem mDisplayNameAccount;
    @BindView(R.id.account_biography)
    AccountItem mBiographyAccount;
    @BindView(R.id.account_avatar)
    SimpleDraweeView avatarView;
    @BindView(R.id.account_avatar_click)
    ImageView avatarViewClick;
    @BindView(R.id.account_cover)
    SimpleDraweeView coverView;
    @BindView(R.id.account_cover_click)
    View coverViewClick;
    @BindView(R.id.cover_layout)
    FrameLayout coverLayout;
    @BindView(R.id.account_email)
    AccountItem mEmailAccount;
    @BindView(R.id.account_phone)
    AccountItem mPhoneAccount;
    @BindView(R.id.progress)
    ProgressBar mProgressBar;

    //mics
    private User user;
    /**
     * URI of the cropped avatar, set only when a crop returns in this session and encoded into the
     * save request.
     */
    private Uri avatarUri;
    private Uri coverUri;
    /**
     * URI of the temp file created before the picker starts; onActivityResult falls back to it
     * when the picker returns no data URI.
     */
    private Uri pendingAvatarUri;
    private Uri pendingCoverUri;
    private UserAPI userApi;
    /**
     * Context captured in onAttach and used for toasts and the progress dialog in the Account Kit
     * flow.
     */
    private Context context;
    private AccountAPI accountApi;
    /**
     * Non-null only while a dialog is showing; dismissProgressDialog clears it again.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept from onCreateOptionsMenu so saving can remove the save item while the request runs.
     */
    private Menu menu;

    /**
     * Runs after onCreateView, so the bound views exist; user is dereferenced directly, so
     * getAccount must return a stored account here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userApi = new UserAPI();
        accountApi = new AccountAPI();
        this.user = userApi.getAccount();
        initAccountItems();
        // Avatar uses the small URL and falls back to a placeholder; the cover uses the medium URL
        // and is left unset when it has none.
        if (user.avatar != null) {
            avatarView.setImageURI(user.avatar.small_url);
        } else {
            avatarView.setImageResource(R.drawable.person_image_empty);
        }
        if (user.cover != null && !TextUtils.isEmpty(user.cover.medium_url)) {
            coverView.setImageURI(user.cover.medium_url);
        }
        updateEmailDisplay();
        updatePhoneDisplay();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.account_edit_save, menu);
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An empty username is rejected with a toast and nothing is sent; display name and
        // biography are sent as they are, even when empty.
        if (item.getItemId() == R.id.menu_save) {
            String username = mUsernameAccount.getText(), displayName = mDisplayNameAccount.getText(), biography = mBiographyAccount.getText();
            if (TextUtils.isEmpty(username)) {
                Toasty.info(getContext(), getString(R.string.activity_account_toast_profile_update_failed)).show();
            } else {
                Account account = new Account();
                account.username = username;
                account.display_name = displayName;
                account.biography = biography;
                // avatarUri and coverUri are set only after a crop returns, so these fields carry
                // images chosen in this session.
                account.avatar_base64 = BitmapUtils.toBase64(getContext(), avatarUri);
                account.cover_base64 = BitmapUtils.toBase64(getContext(), coverUri);

                // The save item is removed while the request runs so the user cannot submit twice;
                // the error path brings it back through invalidateOptionsMenu.
                mProgressBar.setVisibility(View.VISIBLE);  //To show ProgressBar
                if (menu != null) {
                    menu.removeItem(R.id.menu_save);
                }
                // bindToLifecycle, from the base class, ties the request to the fragment's
                // lifecycle.
                accountApi.update(account)
                        .compose(bindToLifecycle())
                        .subscribe(new Consumer<User>() {
                            @Override
                            public void accept(@NonNull User user) throws Exception {
                                handleUser(user);
                            }

                            public void handleUser(User user) {
                                // The returned user is stored before the activity finishes, so
                                // later screens read the updated profile.
                                userApi.saveAccount(user);
                                mProgressBar.setVisibility(View.INVISIBLE);
                                Toasty.info(getActivity(), getString(R.string.activity_account_toast_profile_update_success)).show();
                                getActivity().finish();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable e) throws Exception {
                                handleError(e);
                            }

                            // Order on failure: hide the progress bar, recreate the menu so save
                            // is back, show field validation errors, then run the general error
                            // handling.
                            public void handleError(Throwable throwable) {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                android.support.v4.app.ActivityCompat.invalidateOptionsMenu(getActivity());
                                ErrorHandler.showValidationErrors(throwable, getActivity());
                                ErrorHandler.handle(throwable);
                            }
                        });
            }
            // Returning true marks the save item as handled, whether or not a request was sent.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_edit, container, false);
        ButterKnife.bind(this, rootView);

        // The cover area is 9/16 of the shorter screen side plus 40dp; for a 1080x1920 screen that
        // is 9*1080/16 = 607 px (integer division) plus 40dp.
        int screenWidth = DeviceInfo.getScreenSize(getContext()).x, screenHeitht = DeviceInfo.getScreenSize(getContext()).y;
        int layoutHeight = (screenWidth < screenHeitht) ? 9 * screenWidth / 16 : 9 * screenHeitht / 16;
        ViewGroup.LayoutParams layoutParams = coverLayout.getLayoutParams();
        layoutParams.height = layoutHeight + DisplayUtils.dpToPx(40.0F);
        coverLayout.setLayoutParams(layoutParams);


        // The avatar tap passes REQUEST_AVATAR through the permission check to launchImageCapture,
        // which picks the avatar branch on that code.
        avatarViewClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestImagePermissions(REQUEST_AVATAR);
            }
        });
        coverViewClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 marks the cover in the permission request
                requestImagePermissions(1);
            }
        });

        return rootView;
    }

    /**
     * Simple dialog for showing warning that unverify username
     */
    private void showMessageDialog(String message) {
        // The message is shown as the title with a single OK button; touching outside does not
        // close it.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button colour is set in onShow because the dialog's buttons can only be
                // fetched once it is shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.shou_red));
            }
        });
        dialog.show();
    }

    /**
     * Requires user to be loaded; it sets each row's input type, hint, icon and current value, and
     * click handlers for the email and phone rows.
     */
    private void initAccountItems() {
        //username
        mUsernameAccount.editText.setInputType(InputType.TYPE_CLASS_TEXT);
        mUsernameAccount.editText.setFilters(new InputFilter[]{usernameFilter});
        mUsernameAccount.editText.setHint(R.string.activity_account_hint_username);
        mUsernameAccount.setAccountIcon(R.drawable.profile_glyph_username);
        mUsernameAccount.setAccountText(user.username);

        //displayName
        mDisplayNameAccount.editText.setHint(R.string.activity_account_hint_name);
        mDisplayNameAccount.setAccountIcon(R.drawable.profile_glyph_name);
        mDisplayNameAccount.setAccountText(user.display_name);

        // For verified users, a warning dialog appears each time the username or display name
        // field gains focus.
        if (user.is_verified) {
            View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showMessageDialog(getString(R.string.activity_account_modify_username_lose_verify));
                    }
                }
            };
            mUsernameAccount.editText.setOnFocusChangeListener(listener);
            mDisplayNameAccount.editText.setOnFocusChangeListener(listener);
        }

        //biography
        mBiographyAccount.editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mBiographyAccount.editText.setHint(R.string.activity_account_hint_biography);
        mBiographyAccount.editText.setLineSpacing(0, 1.2f);
        mBiographyAccount.editText.setSingleLine(false);
        mBiographyAccount.setAccountIcon(R.drawable.profile_glyph_bio);
        mBiographyAccount.setAccountText(user.biography);

        //email
        mEmailAccount.editText.setInputType(InputType.TYPE_NULL);
        mEmailAccount.editText.setHint(R.string.activity_account_hint_email);
        mEmailAccount.setAccountIcon(R.drawable.profile_glyph_email);
        mEmailAccount.editText.setFocusable(false);
        mEmailAccount.editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmailEditor();
            }
        });

        //phone
        mPhoneAccount.editText.setInputType(InputType.TYPE_NULL);
        mPhoneAccount.editText.setHint(R.string.activity_account_hint_phone);
        mPhoneAccount.setAccountIcon(R.drawable.profile_glyph_phone);
        mPhoneAccount.editText.setFocusable(false);
        mPhoneAccount.editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the confirmation flag fresh from userApi rather than the user field. An
                // unconfirmed phone goes straight to Account Kit; a confirmed one asks first, and
                // cancel does nothing.
                if (!userApi.getAccount().is_phone_confirmed) {
                    startAccountKitLogin();
                } else {
                    //etc go to facebook account kit
                    new AlertDialog.Builder(getContext(), R.style.Theme_Shou_AlertDialogStyle)
                            .setMessage(R.string.fragment_account_edit_change_number)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startAccountKitLogin();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                            .show();
                }
            }
        });
    }


    /**
     * Rejects a whole inserted chunk if any character is outside usernameValid (ASCII letters,
     * digits, underscore). Pasting "ab-c" returns "" so nothing is inserted, while typing "a"
     * returns null and keeps it. Deletions have start == end, so the loop is skipped and they
     * pass.
     */
    private InputFilter usernameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!isAllowedChar(source.charAt(i))) {
                    return "";   // Not a valid char return empty string
                }
            }
            return null;  // Otherwise return null so the source will be used
        }

        public boolean isAllowedChar(int code) {
            // indexOf(int) searches for the character code, so any code not in usernameValid gives
            // -1.
            return usernameValid.indexOf(code) != -1;
        }
    };

    /**
     * Request permissions for writing ext storage and using the camera
     *
     * @param requestCode request code for result
     */
    private void requestImagePermissions(int requestCode) {
        // Only the permissions still missing are requested, under the same code, so
        // onRequestPermissionsResult can forward it to launchImageCapture; when both are granted
        // the picker starts at once.
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(getContext(), permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (missingPermissions.size() > 0) {
            requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
        } else {
            launchImageCapture(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any single denial counts as failure. An empty grantResults array means the request was
        // interrupted, so the picker is not launched either.
        if (grantResults.length == 0) {
            return;
        }
        // The first denied entry decides the message. A denied storage permission shows the
        // storage text and any other denial shows the camera text. With both missing, storage is
        // requested first and so is reported.
        boolean permissionGranted = true;
        boolean storageDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                storageDenied = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]);
                break;
            }
        }
        if (!permissionGranted) {
            Snackbar snackbar = Snackbar.make(
                    avatarView,
                    getString(
                            storageDenied ?
                                    R.string.permission_storage_denied :
                                    R.string.permission_camera_denied
                    ),
                    Snackbar.LENGTH_LONG
            );
            // The snackbar's text view is looked up to force white text.
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            launchImageCapture(requestCode);
        }
    }

    /**
     * Creates a temp file for the image and starts picking it
     *
     * @param requestCode request code for startActivityForResult
     */
    private void launchImageCapture(int requestCode) {
        // Creates the temp file before the picker starts, because a camera capture writes to this
        // URI and onActivityResult falls back to it when no data comes back. On IOException no
        // picker is started and a failure toast is shown.
        String namePrefix, timestamp;
        // Only the cover prefix carries the timestamp, because the concatenation belongs to the
        // false branch of the conditional; createTempFile then adds its own unique part and
        // ".jpg".
        timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        namePrefix = (requestCode == REQUEST_AVATAR) ? ".AVATAR_" : ".COVER_" + timestamp + "_";
        try {
            String cacheDir = AppUtils.getCacheDirectory(getContext()).getAbsolutePath();
            File cacheDirFile = new File(cacheDir);
            // The cache directory is created if needed, and a .nomedia file tells Android's media
            // scanner to skip the temp images.
            if (!cacheDirFile.exists()) {
                cacheDirFile.mkdirs();
            }
            File nomedia = new File(cacheDir, ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
            File tmp = File.createTempFile(namePrefix, ".jpg", new File(cacheDir));
            // Any code other than REQUEST_AVATAR takes the cover path.
            if (requestCode == REQUEST_AVATAR) {
                pendingAvatarUri = Uri.fromFile(tmp);
                AccountEditActivity.pickAvatar(this, pendingAvatarUri);
            } else {
                pendingCoverUri = Uri.fromFile(tmp);
                AccountEditActivity.pickCover(this, pendingCoverUri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toasty.error(getActivity(), getString((requestCode == REQUEST_AVATAR) ? R.string.activity_account_choose_avatar_failed : R.string.activity_account_choose_cover_failed)).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Account Kit results are handled whatever the result code; every other request needs
        // RESULT_OK, so cancelled pickers and crops are ignored.
        if (requestCode == REQUEST_PHONE_ACCOUNT_KIT) {
            handleAccountKitResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_AVATAR) {
                Uri uri = null;
                // A missing intent or a camera-capture action means the image was written to the
                // pending temp file; otherwise the returned data URI is used, again falling back
                // to the temp file when it is absent.
                if (data == null || (data.getAction() != null && data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
                    uri = pendingAvatarUri;
                } else if (data != null) {
                    uri = data.getData();
                    if (uri == null) {
                        uri = pendingAvatarUri;
                    }
                }
                if (uri != null) {
                    Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_AVATAR_EDITED);
                } else {
                    Toasty.error(getActivity(), getString(R.string.activity_account_choose_avatar_failed)).show();
                }
            } else if (requestCode == REQUEST_AVATAR_EDITED) {
                // The cropper's data URI is both displayed and kept for the next save; this branch
                // reads data without a null check.
                avatarView.setImageURI(data.getData());
                avatarUri = data.getData();
            } else if (requestCode == REQUEST_COVER) {
                Uri uri = null;
                if (data == null || (data.getAction() != null && data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
                    uri = pendingCoverUri;
                } else if (data != null) {
                    uri = data.getData();
                    if (uri == null) {
                        uri = pendingCoverUri;
                    }
                }
                if (uri != null) {
                    Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
                    intent.setData(uri);
                    // Only the cover crop gets the "type" extra; the avatar crop sends none.
                    intent.putExtra("type", "cover");
                    startActivityForResult(intent, REQUEST_COVER_EDITED);
                } else {
                    Toasty.error(getActivity(), getString(R.string.activity_account_choose_cover_failed)).show();
                }
            } else if (requestCode == REQUEST_COVER_EDITED) {
                coverView.setImageURI(data.getData());
                coverUri = data.getData();
            } else if (requestCode == REQUEST_MODIFY_EMAIL) {
                // After the email screen returns OK, the user is reloaded, the row is refreshed,
                // and RESULT_OK is set so the hosting activity's caller learns the account
                // changed.
                user = userApi.updateCurrentUser();
                updateEmailDisplay();
                getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }

    /**
     * Null data is ignored, and requestCode and resultCode are not read. A login error shows a
     * toast, a cancel does nothing, a token is bound to the account, and a missing token shows an
     * unknown-error toast.
     */
    private void handleAccountKitResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            if (loginResult.getError() != null) {
                Toasty.error(context, getString(R.string.toast_fragment_dialog_shoucash_account_kit_verify_error)).show();
            } else if (!loginResult.wasCancelled()) {
                AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null) {
                    showProgressDialog(R.string.toast_account_kit_verify_phone_binding_phone_loading);
                    // The dialog cannot be cancelled, so it stays up until the success or error
                    // callback dismisses it.
                    accountApi.bindingPhone(new AuthToken(accessToken.getToken()))
                            .compose(bindToLifecycle())
                            .subscribe(new Consumer<Account>() {
                                @Override
                                public void accept(@NonNull Account account) throws Exception {
                                    handleAccount(account);
                                }

                                public void handleAccount(Account account) {
                                    dismissProgressDialog();
                                    // The phone data is saved first and the user is then reloaded,
                                    // so updatePhoneDisplay reads the new number and confirmation
                                    // flag.
                                    userApi.saveAccountPhone(account);
                                    user = userApi.updateCurrentUser();
                                    updatePhoneDisplay();
                                    getActivity().setResult(Activity.RESULT_OK);
                                    Toasty.info(context, getString(R.string.toast_fragment_dialog_shoucash_account_kit_verify_success)).show();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable e) throws Exception {
                                    handleError(e);
                                }

                                public void handleError(Throwable e) {
                                    dismissProgressDialog();
                                    ErrorHandler.showValidationErrors(e, getActivity());
                                    ErrorHandler.handle(e);
                                }
                            });
                } else {
                    Toasty.error(context, getString(R.string.toast_fragment_dialog_shoucash_account_kit_verify_unknown_error)).show();
                }
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        // Closes a dialog left open by a pending phone binding so it does not outlive the
        // fragment.
        dismissProgressDialog();
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //email and phone

    /**
     * Shows the phone number, marked when it is missing or unconfirmed
     */
    private void updatePhoneDisplay() {
        // The marker icon sits at the end of the row whenever the number is empty or unconfirmed,
        // and is cleared otherwise.
        mPhoneAccount.setAccountText(user.phone);
        if (TextUtils.isEmpty(user.phone) || !user.is_phone_confirmed) {
            TextViewCompat.setCompoundDrawablesRelative(mPhoneAccount.editText, null, null, loadIconDrawable(R.drawable.ic_email_not_binding), null);
        } else {
            TextViewCompat.setCompoundDrawablesRelative(mPhoneAccount.editText, null, null, null, null);
        }
    }

    /**
     * Shows the email, marked when it is missing or unconfirmed
     */
    private void updateEmailDisplay() {
        mEmailAccount.setAccountText(user.email);
        // The condition comes down to an empty email or an unconfirmed one; only a confirmed,
        // non-empty email clears the marker.
        if (TextUtils.isEmpty(user.email) || (!TextUtils.isEmpty(user.email) && !user.is_email_confirmed)) {
            TextViewCompat.setCompoundDrawablesRelative(mEmailAccount.editText, null, null, loadIconDrawable(R.drawable.ic_email_not_binding), null);
        } else {
            TextViewCompat.setCompoundDrawablesRelative(mEmailAccount.editText, null, null, null, null);
        }
    }

    private Drawable loadIconDrawable(int id) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), id);
        // Bounds must be set by hand because setCompoundDrawablesRelative draws with the
        // drawable's current bounds.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        return drawable;
    }

    private void openEmailEditor() {
        // Passes 0 for an unconfirmed email and 1 for a confirmed one to ShowEmailActivity.start.
        if (!user.is_email_confirmed) {
            ShowEmailActivity.start(getActivity(), 0);
        } else {
            ShowEmailActivity.start(getActivity(), 1);
        }
    }

    private void startAccountKitLogin() {
        // Builds a phone login that returns an access token, with the app name as title and
        // phone-state and SMS reading enabled; the result comes back under
        // REQUEST_PHONE_ACCOUNT_KIT.
        Intent intent = new Intent(getContext(), AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.PHONE,
                AccountKitActivity.ResponseType.TOKEN);
        configurationBuilder.setTitleType(AccountKitActivity.TitleType.APP_NAME);
        configurationBuilder.setReadPhoneStateEnabled(true);
        configurationBuilder.setReceiveSMS(true);
        configurationBuilder.setAdvancedUIManager(new ActionBarUIManager(null, null, LoginType.PHONE, null, -1, R.string.fragment_account_kit_title));
        AccountKitConfiguration configuration = configurationBuilder.build();
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configuration);
        startActivityForResult(intent, REQUEST_PHONE_ACCOUNT_KIT);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //progress dialog
    private void showProgressDialog(int resId) {
        // Each call replaces the field with a new dialog built on the attached context.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(resId));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Can be called repeatedly: it does nothing when no dialog is showing and clears the field
     * after dismissing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
