/*
 * Runs user journeys under Robolectric against the base class's server. Each test saves an
 * account, opens screens from the intents the app itself starts, drives taps, menus and dialogs,
 * and waits for answers by idling the main looper. home() switches RxAndroid's main-thread
 * scheduler to the real looper before opening the home screen, so answers arrive only while the
 * looper is idled. Tests that end with a blocking API call first call mainThread(false), so that
 * call's answer is delivered on the calling thread. open() builds whatever activity an intent
 * names, and await() polls a condition.
 */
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
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.function.BooleanSupplier;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.HomeAPI;
import tv.shou.android.api.MomentAPI;
import tv.shou.android.api.RoleAPI;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.ShouAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.AuthToken;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.Msg;
import tv.shou.android.api.model.Role;
import tv.shou.android.api.model.User;
import tv.shou.android.service.RealtimeService;
import tv.shou.android.ui.account.AccountEditActivity;
import tv.shou.android.ui.account.BanListActivity;
import tv.shou.android.ui.home.MomentGridFragment;
import tv.shou.android.ui.home.ScreenActivity;
import tv.shou.android.ui.login.LandingActivity;
import tv.shou.android.ui.login.UrlInterpreterActivity;
import tv.shou.android.ui.moment.MomentActivity;
import tv.shou.android.ui.msg.MessageDetailsActivity;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.ui.record.ChatActivity;
import tv.shou.android.ui.search.SearchActivity;
import tv.shou.android.ui.search.UserSearchFragment;
import tv.shou.android.widget.AccountItem;

/** Jobs that stopped at a fault in the program's own code or resources, each run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ProgramFaultsTest extends ServerTestBase {

    /**
     * Answers reach the screens on the main thread, as on a phone, when real; the base class has
     * them delivered at once, which the test's own blocking calls need.
     */
    private static void mainThread(boolean real) {
        // A null handler restores RxAndroid's default, so main-thread work is posted to
        // Robolectric's main looper and runs only when that looper is idled; trampoline runs it
        // right away on the subscribing thread.
        RxAndroidPlugins.setMainThreadSchedulerHandler(real ? null : scheduler -> Schedulers.trampoline());
    }

    /** The home screen that the launcher opens for a signed-in user. */
    private static Activity home() {
        // The real main thread is switched on first, so the home screen's answers wait for the
        // looper as on a phone.
        mainThread(true);
        // setup() runs create, start, postCreate, resume and visible in that order.
        Activity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // Drains what the screen posted during setup, so its first loads have run before the
        // caller looks.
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
        // The form carries title, video and snapshot parts, the file parts with tiny byte bodies.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("title", "clip")
                .addFormDataPart("video", "clip.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[]{1, 2}))
                .addFormDataPart("snapshot", "snapshot.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{3}))
                .build();
        // Sent synchronously through ShouAPI's client; the response is only closed and its status
        // is not checked.
        ShouAPI.getClient().newCall(new Request.Builder().url(ShouAPI.getBaseUrl() + "moments").post(body).build())
                .execute().close();
    }

    private static void tap(Dialog sheet, int position) {
        // The bottom sheet lays out its items in a GridView; the click is made with the adapter's
        // own view and id for that position, as the grid's item listener receives them.
        GridView items = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getAdapter().getItemId(position));
        // Advancing the looper 300 ms lets the sheet close and anything it opens be shown before
        // the caller reads the latest dialog.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Lets answers arrive on the main thread until done holds, for at most five seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds costs no wait;
        // after 50 rounds of 100 ms it returns without failing and leaves the verdict to the
        // caller's assert.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void runRealtime(RealtimeService service) {
        // Robolectric records startService calls without running them; each call to
        // getNextStartedService takes one off the queue, so this drains it, hands only
        // RealtimeService intents to the given instance and drops the rest.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(RealtimeService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            }
        }
    }

    @Test
    public void theChatOpensWithItsGiftBarBoundAndShowsItsLines() throws Exception {
        // Written with commit so the value is stored before the chat opens; the URL targets the
        // /firebase/ path of the local server's port.
        RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit()
                .putString("firebase_database_url", "http://localhost:" + server.port() + "/firebase/").commit();
        // The chat below is started with this same user.
        User me = signUp("chatter");
        new UserAPI().saveAccount(me);
        Activity home = home();
        ChatActivity.start(home, me);
        // Built from the intent ChatActivity.start queued on the home screen; the controller is
        // kept so the test can close the chat at the end.
        ActivityController<ChatActivity> controller =
                Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ChatActivity chat = controller.get();
        ShadowLooper.idleMainLooper();
        assertFalse(chat.isFinishing());
        // The progress bar is looked up inside presentLayout, so this fails if that layout or its
        // bar is missing from the chat.
        assertNotNull(chat.findViewById(R.id.presentLayout).findViewById(R.id.two_progress));

        // The realtime service runs what the chat starts: joining the room, then the sent line.
        RealtimeService service = Robolectric.buildService(RealtimeService.class).create().get();
        // This first pass runs the starts queued by opening the chat.
        runRealtime(service);
        ((EditText) chat.findViewById(R.id.msg_text)).setText("first line");
        chat.findViewById(R.id.send_btn).performClick();
        // This second pass runs the start queued by pressing send.
        runRealtime(service);
        ListView lines = chat.findViewById(android.R.id.list);
        // Same polling as await: up to 50 rounds of 100 ms, until the list has an adapter with at
        // least one row.
        for (int i = 0; i < 50 && (lines.getAdapter() == null || lines.getAdapter().getCount() == 0); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one row: the sent line, shown once.
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals("first line", ((Msg) lines.getAdapter().getItem(0)).text);
        // Closing the chat leaves the room, so that nothing listens to it after the test.
        controller.pause().stop().destroy();
        // Runs the start queued while the chat was destroyed.
        runRealtime(service);
    }

    @Test
    public void aMomentsMenuSheetOpensAndItsReportItemActs() throws Exception {
        // The maker posts the moment; viewer is saved second, so the screens below act as viewer
        // and not as the moment's poster.
        new UserAPI().saveAccount(signUp("maker"));
        postMoment();
        new UserAPI().saveAccount(signUp("viewer"));
        // The feed is fetched with a null argument; its first moment, index 0, is the one the
        // screen opens on.
        ArrayList<Moment> moments = new HomeAPI().getMoment(null).blockingFirst().body();
        Activity home = home();
        MomentActivity.startWithMomentsAndIndex(home, moments, 0, null);
        Activity activity = open(shadowOf(home).getNextStartedActivity());

        activity.findViewById(R.id.menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // Item 0 of the moment's menu opens a second sheet, checked below to be a new dialog.
        tap(menu, 0);
        Dialog reasons = ShadowDialog.getLatestDialog();
        assertTrue(reasons != menu && reasons.isShowing());
        // Picks the third entry of the reasons sheet; the toast check below expects the success
        // message for it.
        tap(reasons, 2);
        // Same five-second polling as await, ending at the first toast.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Compared with the string resource rather than literal text, so only which message
        // appears is tested.
        assertEquals(activity.getString(R.string.video_report_suceess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exploreShowsEachMomentOnce() throws Exception {
        new UserAPI().saveAccount(signUp("explorer"));
        // Two moments, so the explore page holds both on its first and only page.
        postMoment();
        postMoment();
        ScreenActivity home = (ScreenActivity) home();
        ViewPager pager = home.findViewById(R.id.pager);
        // Page 1 of the home pager holds the explore grid.
        pager.setCurrentItem(1);
        MomentGridFragment explore = null;
        // The fragments are searched in every round because the explore fragment may only be
        // created after the pager moves; the loop ends once it shows both moments or after five
        // seconds.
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
        // Gives any further page request a second to come back before counting.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Still two after the scroll: no moment was added a second time.
        assertEquals(2, explore.getCount());
    }

    /**
     * What a phone does on install and at the program's start, and Robolectric does not: grants
     * the normal permission INTERNET and creates the manifest's content providers.
     */
    private static void startAsAPhone() throws Exception {
        // Robolectric grants no permissions by itself, so INTERNET is granted as an install would.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        // Acquiring a client makes the resolver create the provider behind each authority; every
        // manifest provider must resolve, or close is called on null and throws.
        for (ProviderInfo provider : info.providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    @Test
    public void thePhoneSignInOpensAccountKitsPhoneScreen() throws Exception {
        // Runs before any screen opens, so the permission and providers exist when the landing
        // screen starts.
        startAsAPhone();
        // Account Kit's own events go to this machine, not to its maker's server.
        AccountKitController.setBaseGraphHost("localhost:" + server.port());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // This only checks which activity the phone button asks for; the next lines open it.
        landing.findViewById(R.id.landing_sign_in_phone).performClick();
        Intent phone = shadowOf(landing).getNextStartedActivity();
        assertEquals(AccountKitActivity.class.getName(), phone.getComponent().getClassName());

        Activity kit = open(phone);
        // The number hint picker of the Google stand-in offers nothing and closes as cancelled.
        Intent picker = shadowOf(kit).getNextStartedActivityForResult().intent;
        // A cancelled result without data must leave the phone entry screen open with its number
        // field present.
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
        // A new account's biography field shows the empty string.
        assertEquals("", biography.getText());

        // clickMenuItem runs the activity's handler for menu_save with no edits made; the loop
        // then waits up to five seconds for the screen to finish.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        for (int i = 0; i < 50 && !edit.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(edit.isFinishing());
        // The blocking check below needs its answer delivered on the calling thread.
        mainThread(false);
        String saved = new AccountAPI().check().blockingFirst().biography;
        // Null or empty both count as still empty; any other text means the save wrote something
        // into the biography.
        assertTrue(saved == null || saved.isEmpty());
    }

    @Test
    public void aVideoLinkOpensTheVideoOfItsToken() {
        // The class is set explicitly so Robolectric builds the interpreter; the link's path is
        // /v/ followed by the token abc123.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://streamapp.example/v/abc123"))
                .setClass(RuntimeEnvironment.getApplication(), UrlInterpreterActivity.class);
        Activity interpreter = Robolectric.buildActivity(UrlInterpreterActivity.class, link).setup().get();
        // Read right after setup, without idling the looper.
        Intent video = shadowOf(interpreter).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), video.getComponent().getClassName());
        // The token extra must equal the last path segment.
        assertEquals("abc123", video.getStringExtra("token"));
    }

    @Test
    public void deletingTheLastOfTwoMomentsLeavesTheOtherOnScreen() throws Exception {
        User me = signUp("owner");
        new UserAPI().saveAccount(me);
        postMoment();
        postMoment();
        // The profile's moments, newest first, as its moment card holds them.
        ArrayList<Moment> moments = new ArrayList<>(new MomentAPI().loadMore(me.id, null).blockingFirst());
        Activity home = home();
        // Opens on index 1, the last moment, whose id is passed as well.
        MomentActivity.startFromProfile(home, me, moments.get(1).id, moments, 1);
        Activity activity = open(shadowOf(home).getNextStartedActivity());

        activity.findViewById(R.id.menu).performClick();
        // Item 0 of this menu asks for a confirmation dialog; its positive button confirms the
        // delete.
        tap(ShadowDialog.getLatestDialog(), 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The moment pages are a RecyclerView, so the page count comes from its adapter.
        RecyclerView pages = activity.findViewById(R.id.viewPager);
        await(() -> pages.getAdapter().getItemCount() == 1);
        assertEquals(1, pages.getAdapter().getItemCount());
        // The screen stays open on the moment left rather than closing.
        assertFalse(activity.isFinishing());
        // The moment left is the current one: its menu opens.
        activity.findViewById(R.id.menu).performClick();
        // A new dialog showing, other than the confirm, proves the remaining moment is the current
        // one.
        assertTrue("the moment left has no menu",
                ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anUnmutedUserCanBeMutedAgainFromTheBanList() throws Exception {
        User noisy = signUp("noisy");
        User me = signUp("host");
        new UserAPI().saveAccount(me);
        // Gives noisy the HATER role under me, so the ban list has exactly one row.
        new RoleAPI().create(me.id, new Role(Role.HATER, noisy.id)).blockingFirst();
        Activity home = home();
        BanListActivity.start(home, me.id);
        Activity banList = open(shadowOf(home).getNextStartedActivity());
        ListView list = banList.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The row is built straight from the adapter, outside the list, so the test keeps the same
        // view across rebinds.
        View row = list.getAdapter().getView(0, null, list);
        TextView label = row.findViewById(R.id.is_ban_text);

        // The first click unmutes; the label shows once the answer has come back.
        row.findViewById(R.id.is_ban_layout).performClick();
        await(() -> label.getVisibility() == View.VISIBLE);
        // Scrolling binds the row again.
        list.getAdapter().getView(0, row, list);
        assertEquals(banList.getString(R.string.msg_mute), label.getText().toString());
        // The second click, on the rebound row, mutes again.
        row.findViewById(R.id.is_ban_layout).performClick();
        await(() -> label.getVisibility() == View.VISIBLE);
        mainThread(false);
        // One hater listed for me means the second mute was stored.
        assertEquals(1, new UserAPI().haters(me.id).blockingFirst().size());
    }

    @Test
    public void aMessageThatCannotBeSentStaysInTheInput() throws Exception {
        User friend = signUp("friend");
        User me = signUp("writer");
        new UserAPI().saveAccount(me);
        new AccountAPI().bindingPhone(new AuthToken("+15550101")).blockingFirst();
        // check() returns the account after the phone binding, and saving it replaces the stored
        // user.
        new UserAPI().saveAccount(new AccountAPI().check().blockingFirst());
        Activity home = home();
        MessageDetailsActivity.start(home, friend.id, friend.username, friend.id + me.id);
        Activity chat = open(shadowOf(home).getNextStartedActivity());
        EditText input = chat.findViewById(R.id.msg_text);
        input.setText("see you at eight");

        // The connection is lost before the message goes out.
        server.stop();
        // Sending with the server stopped; the message cannot go out.
        chat.findViewById(R.id.send_btn).performClick();
        // The input already holds text, so this returns at once unless sending cleared it; then it
        // waits for the text to be put back.
        await(() -> input.length() > 0);
        assertEquals("see you at eight", input.getText().toString());
    }

    @Test
    public void aSearchAfterTheScreenIsRecreatedShowsItsResults() throws Exception {
        signUp("alice");
        signUp("bobby");
        // seeker is the account in use; alice and bobby are what it searches for.
        new UserAPI().saveAccount(signUp("seeker"));
        Intent search = new Intent(Intent.ACTION_SEARCH)
                .setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        // Each query goes on a copy of the search intent, so the base intent never carries one.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                new Intent(search).putExtra(SearchManager.QUERY, "alice")).setup();
        ShadowLooper.idleMainLooper();
        // The phone is turned, then the user searches again.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // The second query reaches the new activity through onNewIntent.
        controller.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "bobby"));
        UserSearchFragment users = null;
        // Fragments are read from the new activity's manager; when more than one matches, the last
        // one wins.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserSearchFragment) {
                users = (UserSearchFragment) fragment;
            }
        }
        // The lambda below needs an effectively final copy.
        UserSearchFragment found = users;
        // Waits until exactly one result, named bobby, is shown, so a list still holding alice
        // does not pass.
        await(() -> found.getCount() == 1 && "bobby".equals(found.getItem(0).username));
        assertEquals("bobby", found.getItem(0).username);
    }
}
