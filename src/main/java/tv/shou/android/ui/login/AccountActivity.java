/*
 * Hosts the account flows. Static openers put a type code, plus a token for reset, into an intent,
 * and onCreate reads that code to choose one fragment and title for content_frame. signOut clears
 * local account state (account, session and notification rows, social logins, both default
 * preference files) and then writes back a few keys. It also deletes the messaging token on a
 * background thread, asks the screen worker service to quit, logs the event and restarts at
 * LandingActivity in a fresh task. openScreen and chooseAvatar are static helpers for moving on to
 * ScreenActivity and picking an avatar image.
 */
package tv.shou.android.ui.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.UserAPI;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.db.SessionProvider;
import tv.shou.android.provider.NotificationProvider;
import tv.shou.android.service.ScreenWorkerService;
import tv.shou.android.ui.home.ScreenActivity;

public class AccountActivity extends ToolbarActivity {

    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_RESET_PASSWORD_TOKEN = "reset_password_token";

    /**
     * Type codes matched in onCreate; a value with no matching branch leaves content_frame empty.
     */
    private static final int TYPE_SIGN_UP_EMAIL = 0;
    private static final int TYPE_SIGN_IN = 1;
    private static final int TYPE_FORGOT_PASSWORD = 3;
    private static final int TYPE_RESET_PASSWORD = 4;
    private static final int TYPE_SIGN_UP = 5;

    public static void openSignUpEdit(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_SIGN_UP);
        context.startActivity(intent);
    }

    public static void openSignIn(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_SIGN_IN);
        context.startActivity(intent);
    }

    public static void openForgotPassword(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_FORGOT_PASSWORD);
        context.startActivity(intent);
    }

    public static void openResetPassword(Context context, String token) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra(EXTRA_TYPE, TYPE_RESET_PASSWORD);
        intent.putExtra(EXTRA_RESET_PASSWORD_TOKEN, token);
        context.startActivity(intent);
    }

    public static void signOut(Context context) {
        new UserAPI().clearAccount();
        KeyValueStore store = new KeyValueStore();
        // The accessibility flag is captured before any preference file is cleared and written
        // back after both are, so its value is kept across sign-out.
        boolean flag = store.getBoolean("key_accessibility_enable", false);
        context.getContentResolver().delete(SessionProvider.sessionsUri, null, null);
        context.getContentResolver().delete(NotificationProvider.notificationsUri, null, null);
        LandingActivity.logOutAllSocial();
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().clear().apply();
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().clear().apply();
        store.putBoolean("key_accessibility_enable", flag);
        // The blacklist key is rebuilt from the resource array joined with commas, for example two
        // entries become "a,b".
        store.putString("key_apps_blacklist", TextUtils.join(",", context.getResources().getStringArray(R.array.app_accessibility_blacklist)));

        // Deleting an InstanceID token blocks on network I/O, so it runs on its own thread.
        // Sign-out does not wait for it, and an IOException is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    com.google.android.gms.iid.InstanceID iid = com.google.android.gms.iid.InstanceID.getInstance(context);
                    iid.deleteToken("YOUR_GCM_SENDER_ID", "GCM");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        ScreenWorkerService.requestQuit(context);
        ShouApplication.logEventByName(context, "sign_out");

        Intent intent = new Intent(context, LandingActivity.class);
        // CLEAR_TASK with NEW_TASK empties the existing task so LandingActivity becomes its root
        // and back cannot return to signed-in screens. NEW_TASK also lets a non-Activity context
        // start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type reads as 0, which selects SignUpFragment below. The sign-up edit flow
        // gets action-bar display mask 8 and every other type gets 12.
        if (getIntent().getExtras().getInt(EXTRA_TYPE) == TYPE_SIGN_UP ) {
            getSupportActionBar().setDisplayOptions(8);
        } else {
            getSupportActionBar().setDisplayOptions(12);
        }
        setContentView(R.layout.activity_account);

        if (getIntent().getExtras().getInt(EXTRA_TYPE) == TYPE_SIGN_UP_EMAIL) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new SignUpFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_landing_btn_sign_up);
        } else if (getIntent().getExtras().getInt(EXTRA_TYPE) == TYPE_SIGN_IN) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new SignInFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_landing_btn_sign_in);

        } else if (getIntent().getExtras().getInt(EXTRA_TYPE) == TYPE_FORGOT_PASSWORD) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new RecoverPasswordFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_account_btn_forgot_password);
        } else if (getIntent().getExtras().getInt(EXTRA_TYPE) == TYPE_RESET_PASSWORD) {
            String resetPasswordToken = getIntent().getStringExtra(EXTRA_RESET_PASSWORD_TOKEN);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, ResetPasswordFragment.newInstance(resetPasswordToken))
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_account_btn_reset_password);
        } else if (getIntent().getExtras().getInt(EXTRA_TYPE) == TYPE_SIGN_UP) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new SignUpEditFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_account_title_sign_up_edit_profile);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button closes this activity rather than navigating to a parent.
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The caller is finished after starting ScreenActivity, so back from there does not return to
     * it.
     */
    protected static void openScreen(Activity activity) {
        Intent intent = new Intent(activity, ScreenActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Builds one camera intent per activity able to capture images, each pinned to that component
     * and told to write the photo to mCapturedImageURI. These are offered as extra choices in a
     * chooser around a gallery GET_CONTENT intent for any image type. The result returns to the
     * fragment with request code 0. If no activity can handle the chooser, the exception is caught
     * and nothing is shown.
     */
    protected static void chooseAvatar(Fragment fragment, final Uri mCapturedImageURI) {
        List<Intent> intents = new ArrayList<>();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        PackageManager packageManager = fragment.getActivity().getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(camera, 0);
        for (ResolveInfo res : resolveInfos) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(camera);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            intents.add(intent);
        }
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent chooserIntent = Intent.createChooser(galleryIntent, fragment.getString(R.string.activity_account_choose_avatar));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        try {
            fragment.startActivityForResult(chooserIntent, 0);
        } catch (ActivityNotFoundException e) {
        }
    }

}
