package tv.shou.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.facebook.accountkit.internal.AccountKitController;
import com.facebook.accountkit.ui.AccountKitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.HomeAPI;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.ShouAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.Msg;
import tv.shou.android.api.model.User;
import tv.shou.android.service.RealtimeService;
import tv.shou.android.ui.account.AccountEditActivity;
import tv.shou.android.ui.home.MomentGridFragment;
import tv.shou.android.ui.home.ScreenActivity;
import tv.shou.android.ui.login.LandingActivity;
import tv.shou.android.ui.moment.MomentActivity;
import tv.shou.android.ui.record.ChatActivity;
import tv.shou.android.widget.AccountItem;

/** Jobs that stopped at a fault in the program's own code or resources, each run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ProgramFaultsTest extends ServerTestBase {

    /**
     * Answers reach the screens on the main thread, as on a phone, when real; the base class has
     * them delivered at once, which the test's own blocking calls need.
     */
    private static void mainThread(boolean real) {
        RxAndroidPlugins.setMainThreadSchedulerHandler(real ? null : scheduler -> Schedulers.trampoline());
    }

    /** The home screen that the launcher opens for a signed-in user. */
    private static Activity home() {
        mainThread(true);
        Activity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Uploads a moment as the signed-in user, as the upload service does. */
    private static void postMoment() throws Exception {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("title", "clip")
                .addFormDataPart("video", "clip.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[]{1, 2}))
                .addFormDataPart("snapshot", "snapshot.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{3}))
                .build();
        ShouAPI.getClient().newCall(new Request.Builder().url(ShouAPI.getBaseUrl() + "moments").post(body).build())
                .execute().close();
    }

    private static void tap(Dialog sheet, int position) {
        GridView items = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static void runRealtime(RealtimeService service) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(RealtimeService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            }
        }
    }

    @Test
    public void theChatOpensWithItsGiftBarBoundAndShowsItsLines() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit()
                .putString("firebase_database_url", "http://localhost:" + server.port() + "/firebase/").commit();
        User me = signUp("chatter");
        new UserAPI().saveAccount(me);
        Activity home = home();
        ChatActivity.start(home, me);
        ActivityController<ChatActivity> controller =
                Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ChatActivity chat = controller.get();
        ShadowLooper.idleMainLooper();
        assertFalse(chat.isFinishing());
        assertNotNull(chat.findViewById(R.id.presentLayout).findViewById(R.id.two_progress));

        // The realtime service runs what the chat starts: joining the room, then the sent line.
        RealtimeService service = Robolectric.buildService(RealtimeService.class).create().get();
        runRealtime(service);
        ((EditText) chat.findViewById(R.id.msg_text)).setText("first line");
        chat.findViewById(R.id.send_btn).performClick();
        runRealtime(service);
        ListView lines = chat.findViewById(android.R.id.list);
        for (int i = 0; i < 50 && (lines.getAdapter() == null || lines.getAdapter().getCount() == 0); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("first line", ((Msg) lines.getAdapter().getItem(0)).text);
        // Closing the chat leaves the room, so that nothing listens to it after the test.
        controller.pause().stop().destroy();
        runRealtime(service);
    }

    @Test
    public void aMomentsMenuSheetOpensAndItsReportItemActs() throws Exception {
        new UserAPI().saveAccount(signUp("maker"));
        postMoment();
        new UserAPI().saveAccount(signUp("viewer"));
        ArrayList<Moment> moments = new HomeAPI().getMoment(null).blockingFirst().body();
        Activity home = home();
        MomentActivity.startWithMomentsAndIndex(home, moments, 0, null);
        Activity activity = open(shadowOf(home).getNextStartedActivity());

        activity.findViewById(R.id.menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        tap(menu, 0);
        Dialog reasons = ShadowDialog.getLatestDialog();
        assertTrue(reasons != menu && reasons.isShowing());
        tap(reasons, 2);
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(activity.getString(R.string.video_report_suceess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exploreShowsEachMomentOnce() throws Exception {
        new UserAPI().saveAccount(signUp("explorer"));
        postMoment();
        postMoment();
        ScreenActivity home = (ScreenActivity) home();
        ViewPager pager = home.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        MomentGridFragment explore = null;
        for (int i = 0; i < 50 && (explore == null || explore.getCount() < 2); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MomentGridFragment) {
                    explore = (MomentGridFragment) fragment;
                }
            }
        }
        // Scrolling to the end of the first page, which is the last, asks for no other page.
        ((AbsListView) explore.getView().findViewById(android.R.id.list)).smoothScrollToPosition(explore.getCount());
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, explore.getCount());
    }

    /**
     * What a phone does on install and at the program's start, and Robolectric does not: grants
     * the normal permission INTERNET and creates the manifest's content providers.
     */
    private static void startAsAPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    @Test
    public void thePhoneSignInOpensAccountKitsPhoneScreen() throws Exception {
        startAsAPhone();
        // Account Kit's own events go to this machine, not to its maker's server.
        AccountKitController.setBaseGraphHost("localhost:" + server.port());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.landing_sign_in_phone).performClick();
        Intent phone = shadowOf(landing).getNextStartedActivity();
        assertEquals(AccountKitActivity.class.getName(), phone.getComponent().getClassName());

        Activity kit = open(phone);
        // The number hint picker of the Google stand-in offers nothing and closes as cancelled.
        Intent picker = shadowOf(kit).getNextStartedActivityForResult().intent;
        shadowOf(kit).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(kit.isFinishing());
        assertNotNull(kit.findViewById(com.facebook.accountkit.R.id.com_accountkit_phone_number));
    }

    @Test
    public void anEmptyBiographyStaysEmpty() throws Exception {
        new UserAPI().saveAccount(signUp("quiet"));
        Activity home = home();
        AccountEditActivity.start(home);
        Activity edit = open(shadowOf(home).getNextStartedActivity());
        AccountItem biography = edit.findViewById(R.id.account_biography);
        assertEquals("", biography.getText());

        shadowOf(edit).clickMenuItem(R.id.menu_save);
        for (int i = 0; i < 50 && !edit.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(edit.isFinishing());
        mainThread(false);
        String saved = new AccountAPI().check().blockingFirst().biography;
        assertTrue(saved == null || saved.isEmpty());
    }
}
