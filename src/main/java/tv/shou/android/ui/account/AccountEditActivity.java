/*
 * Hosts AccountEditFragment on a toolbar screen and gives the fragment static helpers that open an
 * image chooser for a cover or an avatar. On first creation the fragment is added under the tag
 * "single_pane", with the launching intent's extras as its arguments; after recreation the
 * fragment manager restores it. Activity results that reach the activity are passed on to that
 * fragment. The chooser combines a gallery picker with each camera app found, and it returns
 * through request code 2 for the cover and 0 for the avatar.
 */
package tv.shou.android.ui.account;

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
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.base.ToolbarActivity;

public class AccountEditActivity extends ToolbarActivity {

    /**
     * Used only by startFromFragment and startFromActivity, and distinct from the codes 0 and 2
     * used by the image pickers.
     */
    public static int REQUEST_CODE = 17;

    /**
     * Plain start: the caller gets no result back.
     */
    public static void start(Context context) {

        context.startActivity(new Intent(context, AccountEditActivity.class));
    }

    public static void startFromFragment(Fragment fragment) {

        fragment.startActivityForResult(new Intent(fragment.getContext(), AccountEditActivity.class), REQUEST_CODE);
    }

    public static void startFromActivity(Activity activity) {

        activity.startActivityForResult(new Intent(activity, AccountEditActivity.class), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(getResources().getColor(R.color.shou_white));
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        // Flips the back arrow in right-to-left layouts.
        toolbar.getNavigationIcon().setAutoMirrored(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AccountEditActivity.this.finish();
            }
        });

        // Only on first creation. On recreation the fragment manager restores the saved fragment,
        // and adding another one would stack two fragments in root_container.
        if (savedInstanceState == null) {

            Fragment detailFragment = new AccountEditFragment();

            if (getIntent() != null && getIntent().getExtras() != null) {

                detailFragment.setArguments(getIntent().getExtras());
            }

            if (!detailFragment.isAdded()) {

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.root_container, detailFragment, "single_pane")
                        .commit();
            }
        } else {

            getSupportFragmentManager().findFragmentByTag("single_pane");
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are handed to the fragment found by tag, and nothing is forwarded when no
        // fragment is attached.
        Fragment singlePane = getSupportFragmentManager().findFragmentByTag("single_pane");

        if (singlePane != null) {

            singlePane.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected static void pickCover(Fragment fragment, Uri outputUri) {

        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = fragment.getActivity().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(captureIntent, 0);

        // Each activity that answers ACTION_IMAGE_CAPTURE gets its own explicit intent.
        // EXTRA_OUTPUT tells the camera to write its photo to outputUri, so the fragment reads the
        // image from that URI rather than from the returned intent.
        for (ResolveInfo resInfo : list) {

            String packageName = resInfo.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
            intent.setPackage(packageName);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");

        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent chooserIntent = Intent.createChooser(galleryIntent, fragment.getString(R.string.activity_account_choose_cover));
        // EXTRA_INITIAL_INTENTS puts the camera entries next to the gallery apps in one chooser.
        // With no camera apps the list is empty and only gallery choices appear.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] { }));

        try {

            // Request code 2 marks a cover result in the fragment's onActivityResult.
            fragment.startActivityForResult(chooserIntent, 2);
        } catch (ActivityNotFoundException e) {
            // No activity can handle the chooser; nothing to do
        }
    }

    /**
     * Same flow as pickCover, with a different chooser title and request code 0 so the result is
     * read as an avatar.
     */
    protected static void pickAvatar(Fragment fragment, Uri outputUri) {

        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = fragment.getActivity().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(captureIntent, 0);

        for (ResolveInfo resInfo : list) {

            String packageName = resInfo.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
            intent.setPackage(packageName);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");

        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent chooserIntent = Intent.createChooser(galleryIntent, fragment.getString(R.string.activity_account_choose_avatar));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] { }));

        try {

            fragment.startActivityForResult(chooserIntent, 0);
        } catch (ActivityNotFoundException e) {
            // No activity can handle the chooser; nothing to do
        }
    }
}
