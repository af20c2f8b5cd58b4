/*
 * Boots the application under Robolectric with native graphics and follows the launcher intent
 * past every activity that finishes in onCreate to the first one that stays open. That activity's
 * visible view tree is printed, then its decor view is drawn to target/screen.png. If the package
 * has no launcher intent, start prints a note and returns without failing. print walks the tree
 * depth first, indenting each level by two spaces.
 */
package tv.shou.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as a phone would: boots the application, launches the manifest's launcher
 * activity, prints its view tree and saves a screenshot to target/screen.png. Run it with
 * `mvn test -Dtest=ProgramStart` (README.md); the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Booted " + app.getClass().getName());
        // Resolves the manifest's MAIN/LAUNCHER activity; null when none is declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("The launcher activity (tv.shou.android.ui.home.ScreenActivity) is not built yet.");
            return;
        }
        // As on a phone, an activity that finishes in onCreate is not started or resumed: the
        // screen it started in its place is.
        Activity activity;
        Intent intent = launch;
        // Each round creates one activity; if it finished, the intent it started becomes the next
        // round's intent. If a finishing activity started nothing, intent is null and the next
        // round throws.
        while (true) {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            activity = controller.get();
            if (!activity.isFinishing()) {
                // Only the activity that stays goes through start, postCreate, resume and visible,
                // so only it is shown and laid out.
                controller.start().postCreate(null).resume().visible();
                break;
            }
            System.out.println(type.getName() + " finished in onCreate");
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        // Runs the work posted during resume before the tree is read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        print(root, "");

        // Each side is at least 1, because createBitmap rejects a zero size when the decor view
        // has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is left out together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for an id that has no resource entry, such as one
                // made at run time; such a line then keeps no name.
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                // an id with no name
            }
        }
        // TextView subclasses such as buttons and edit fields also get their text printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
