/*
 * Hosts a single AccountEditFragment under a toolbar whose back arrow finishes the activity. The
 * fragment is created on first launch, given the launch intent's extras as arguments, and added
 * under the tag "single_pane". After a re-creation it is found by that tag instead.
 * onActivityResult forwards every result to the fragment under that tag. The two static helpers
 * open the same gallery-plus-camera chooser and differ only in request code, 2 or 0.
 */
package com.zenmelix.shou.route.user;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zenmelix.shou.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;

public class AccountEditActivity extends BaseActivity {
    private Toolbar toolbar;
    /**
     * Holds either the fragment created on first launch or the one found by tag after re-creation.
     * onActivityResult looks the fragment up again instead of reading this field.
     */
    private Fragment fragment;

    /**
     * The EXTRA_TITLE string travels in the extras, which onCreate passes to the fragment as its
     * arguments.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AccountEditActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.activity_banlist_title));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_edit);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(getResources().getColor(R.color.shou_white));
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        // setAutoMirrored exists only from KitKat on, so older versions skip it. On newer ones the
        // back arrow flips in right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            toolbar.getNavigationIcon().setAutoMirrored(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only a first creation builds a fragment. After re-creation the fragment manager has
        // already restored it under "single_pane", and adding another would place a second copy in
        // root_container.
        if (savedInstanceState == null) {
            fragment = new AccountEditFragment();

            // Without extras the fragment gets no arguments at all, rather than an empty bundle.
            if (getIntent() != null) {
                if (getIntent().getExtras() != null) {
                    fragment.setArguments(getIntent().getExtras());
                }
            }

            if (!fragment.isAdded()) {
                getSupportFragmentManager().a().a(R.id.root_container, fragment, "single_pane").b();
            }
        } else {
            fragment = getSupportFragmentManager().a("single_pane");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The lookup by tag finds the fragment even after re-creation. A null result skips
        // forwarding, and the superclass is called in every case.
        Fragment fragment = getSupportFragmentManager().a("single_pane");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same chooser construction as AccountActivity.startAvatarChooser: a gallery GET_CONTENT
     * target plus one entry per camera activity, each told to write its photo to CapturedImageUri.
     * This version uses request code 2.
     */
    protected static void startAvatarChooser(Fragment fragment, Uri CapturedImageUri) {
        // Camera apps that write the captured image to the given Uri.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = fragment.getActivity().getPackageManager();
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
            // A missing handler for the chooser is swallowed, so the call then has no visible
            // effect.
            fragment.startActivityForResult(chooserIntent, 2);
        } catch(ActivityNotFoundException e) {
            //Empty catch
        }
    }

    /**
     * Identical to startAvatarChooser above except that the result comes back with request code 0,
     * so the receiving onActivityResult can tell the two calls apart.
     */
    protected static void startAvatarChooserForResult(Fragment fragment, Uri CapturedImageUri) {
        // Camera apps that write the captured image to the given Uri.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = fragment.getActivity().getPackageManager();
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
            fragment.startActivityForResult(chooserIntent, 0);
        } catch(ActivityNotFoundException e) {
            //Empty catch
        }
    }
}
