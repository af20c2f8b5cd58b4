/*
 * Hosts several account screens in one activity. Each static start method puts an integer "type"
 * extra into an explicit intent. onCreate reads that extra back to choose which fragment fills
 * R.id.content_frame and which title string is set. logOut clears local data through several
 * content providers and the default preferences, keeps the accessibility settings, then starts the
 * landing screen as a fresh task. The protected static helpers can be called from classes in this
 * package to move on to ScreenActivity or to pick an avatar image.
 */
package com.zenmelix.shou.route.user;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.iid.InstanceID;
import com.zenmelix.shou.LandingActivity;
import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.provider.NotificationProvider;
import com.zenmelix.shou.provider.ShouCashPaymentProvider;

import io.vec.util.kv.KeyValueStore;
import io.vec.util.kv.SessionProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;

public class AccountActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracker
        ((ShouApplication) getApplication()).getTracker(ShouApplication.TrackerId.APP_TRACKER);

        // The "type" codes match the start methods below: 0 sign up, 1 sign in, 3 forgot password,
        // 4 reset password, 5 sign-up edit. The extra is read again for each check rather than
        // stored. For any other value, no fragment is added and no title is set.
        if (getIntent().getExtras().getInt("type") == 5) {
            // Show title only
            b().b(8);
        } else {
            // Show title and home as up
            b().b(12);
        }

        // The layout must be set before the transactions below, because they place fragments into
        // R.id.content_frame, which comes from this layout.
        setContentView(R.layout.activity_account);

        a(true);

        if (getIntent().getExtras().getInt("type") == 0) {
            // Each branch replaces whatever is in content_frame. onCreate does not check
            // savedInstanceState, so after a re-creation a new fragment of the chosen kind is put
            // in place of the restored one.
            getSupportFragmentManager().a()
                    .b(R.id.content_frame, new SignUpFragment())
                    .b();
            b().a(R.string.activity_landing_btn_sign_up);
        } else if (getIntent().getExtras().getInt("type") == 1) {
            getSupportFragmentManager().a()
                    .b(R.id.content_frame, new SignInFragment())
                    .b();
            b().a(R.string.activity_landing_btn_sign_in);
        } else if (getIntent().getExtras().getInt("type") == 3) {
            getSupportFragmentManager().a()
                    .b(R.id.content_frame, new ForgotPasswordFragment())
                    .b();
            b().a(R.string.activity_account_btn_forgot_password);
        } else if (getIntent().getExtras().getInt("type") == 4) {
            // The token is the one passed to startResetPassword. If the extra is absent,
            // getStringExtra yields null and that null is passed on to
            // ResetPasswordFragment.newInstance unchanged.
            final String reset_password_token = getIntent().getStringExtra("reset_password_token");
            getSupportFragmentManager().a()
                    .b(R.id.content_frame, ResetPasswordFragment.newInstance(reset_password_token))
                    .b();
            b().a(R.string.activity_account_btn_reset_password);
        } else if (getIntent().getExtras().getInt("type") == 5) {
            getSupportFragmentManager().a()
                    .b(R.id.content_frame, new SignUpEditFragment())
                    .b();
            b().a(R.string.activity_account_title_sign_up_edit_profile);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Report the activity start to analytics.
        GoogleAnalytics.getInstance(this).a(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Report the activity stop to analytics.
        GoogleAnalytics.getInstance(this).c(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        // The home (up) item just finishes this activity, so the user returns to whatever screen
        // launched it. Every other item is left to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Each start method differs only in the "type" code it sets, which onCreate uses to pick the
     * screen; here 0 selects SignUpFragment.
     */
    public static void startSignUp(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 0);
        context.startActivity(intent);
    }

    public static void startSignUpEdit(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 5);
        context.startActivity(intent);
    }

    public static void startSignIn(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 1);
        context.startActivity(intent);
    }

    public static void startForgotPassword(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 3);
        context.startActivity(intent);
    }

    /**
     * Type 4 is the only code that carries a second extra, the reset token that onCreate hands to
     * ResetPasswordFragment.
     */
    public static void startResetPassword(Context context, String reset_password_token) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 4);
        intent.putExtra("reset_password_token", reset_password_token);
        context.startActivity(intent);
    }

    /**
     * The accessibility flag is read before anything is cleared and written back afterwards, so it
     * survives the wipe. The order matters: reading it after the preferences are cleared would
     * give the default false.
     */
    public static void logOut(Context context) {
        // Accessibility last value
        KeyValueStore store = new KeyValueStore(context);
        final boolean bleEnabled = store.getBoolean("key_accessibility_enable", false);
        // Reset
        context.getContentResolver().delete(SessionProvider.CONTENT_URI, null, null);
        context.getContentResolver().delete(APIProvider.castsUri, null, null);
        context.getContentResolver().delete(APIProvider.followingUri, null, null);
        context.getContentResolver().delete(APIProvider.usersUri, null, null);
        context.getContentResolver().delete(NotificationProvider.CONTENT_URI, null, null);
        context.getContentResolver().delete(ShouCashPaymentProvider.CONTENT_URI, null, null);
        LandingActivity.logOut2();
        // Clear all the current data
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // commit() writes synchronously, so the cleared preferences are stored before the restore
        // below and before the landing screen starts.
        mPref.edit().clear().commit();
        // Restore accessibility
        store.putBoolean("key_accessibility_enable", bleEnabled);
        // The blacklist is rebuilt from the resource array as one comma-joined string, e.g.
        // entries "a" and "b" are stored as "a,b".
        store.putString("key_apps_blacklist",
                TextUtils.join(",", context.getResources().getStringArray(R.array.app_accessibility_blacklist)));

        // GCM instance ID call for the sender
        try {
            InstanceID.getInstance(context).a("YOUR_GCM_SENDER_ID", "GCM");
        } catch (IOException e) {
            // An IOException is only printed here; logout still continues and starts the landing
            // screen.
            e.printStackTrace();
        }

        // Spawn initial screen with clear back-stack
        Intent landingScreen = new Intent(context, LandingActivity.class);
        // setFlags replaces any existing flags and the addFlags calls combine with it. NEW_TASK
        // together with CLEAR_TASK empties the current task, so Back cannot return to screens of
        // the logged-out session. NEW_TASK also allows starting from a non-activity context.
        landingScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        landingScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        landingScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        landingScreen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(landingScreen);
    }

    /**
     * Finishing right after starting ScreenActivity keeps the calling account screen off the back
     * stack.
     */
    protected static void startScreenAndFinish(Activity activity) {
        Intent intent = new Intent(activity, ScreenActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Builds a chooser whose main target is any app handling ACTION_GET_CONTENT for images, plus
     * one extra entry per camera activity found. Each camera intent is pinned to its activity and
     * given CapturedImageUri as EXTRA_OUTPUT, so a camera photo is written to that Uri. A gallery
     * pick comes back as the data of the result intent.
     */
    protected static void startAvatarChooser(Fragment fragment, Uri CapturedImageUri) {
        // Camera apps that write the captured image to the given Uri.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = fragment.getActivity().getPackageManager();
        // If no camera app is installed, the list is empty and the chooser offers only the gallery
        // target.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, CapturedImageUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        final Intent chooserIntent = Intent.createChooser(galleryIntent, fragment.getString(R.string.activity_account_choose_avatar));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        try {
            // The result arrives in the fragment's onActivityResult with request code 0. If no
            // activity can handle the chooser, the exception is swallowed and nothing is shown.
            fragment.startActivityForResult(chooserIntent, 0);
        } catch(ActivityNotFoundException e) {
            //Empty catch
        }
    }
}
