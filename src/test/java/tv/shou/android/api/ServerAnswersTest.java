/*
 * Checks what the server returns to the screens and services that read it: app listings with
 * images and counts, a home grid whose tap opens a profile, user lookup, social sign-in, avatar
 * and moment uploads served back byte for byte, emailed codes and comment paging. State is built
 * through the API classes and served files are read with a plain OkHttp client. Background work is
 * awaited by polling up to 50 times at 100 ms. liveWithApp and upload are the shared setups: one
 * makes a live caster with a posted app, the other stores one moment through UploadService.
 */
package tv.shou.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.android.plugins.RxAndroidPlugins;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import tv.shou.android.R;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.App;
import tv.shou.android.api.model.AppInfo;
import tv.shou.android.api.model.Comment;
import tv.shou.android.api.model.Confirmation;
import tv.shou.android.api.model.Email;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.User;
import tv.shou.android.service.UploadService;
import tv.shou.android.ui.home.CastGridFragment;
import tv.shou.android.ui.home.ScreenActivity;
import tv.shou.android.ui.profile.ProfileActivity;

/** What the server's answers hold for the screens that read them. */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswersTest extends ServerTestBase {

    /**
     * Reads the whole body of a GET on a URL the server handed out, so served files can be
     * compared with what was uploaded. It does not check the status code.
     */
    private static byte[] fetch(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    /** A caster goes live and posts the app on screen, as the broadcast does. */
    private static User liveWithApp(String name) throws Exception {
        // The posted info is not awaited, so the app list is polled until any app is listed or
        // about five seconds pass. The loop does not fail on timeout; a late post shows up later,
        // when a caller reads the first app.
        new UserAPI().saveAccount(signUp(name));
        goLive();
        AppInfo game = new AppInfo();
        game.label = "Game";
        game.packageName = "com.example.game";
        new CastAPI().postCastInfo(RuntimeEnvironment.getApplication(), game, 1.5);
        List<App> apps = new AppAPI().getApps().blockingFirst();
        for (int i = 0; i < 50 && apps.isEmpty(); i++) {
            Thread.sleep(100);
            apps = new AppAPI().getApps().blockingFirst();
        }
        // Returns the account as the server reports it after going live.
        return new AccountAPI().check().blockingFirst();
    }

    @Test
    public void anAppPostedWithoutIconHasItsImagesAndCounts() throws Exception {
        liveWithApp("caster");
        // Only a label and a package were posted, yet icon and poster URLs are expected. One cast
        // by one user gives both counts 1.
        App app = new AppAPI().getApps().blockingFirst().get(0);
        assertNotNull(app.icon.medium_url);
        assertNotNull(app.poster.medium_url);
        assertEquals(1, app.casts_count);
        assertEquals(1, app.users_count);
    }

    @Test
    public void tappingALiveCastOpensItsLivePage() throws Exception {
        liveWithApp("caster");
        new UserAPI().saveAccount(signUp("viewer"));
        // Removes the trampoline hook that ServerTestBase installs, so main-thread work from the
        // screens goes to the Android looper. The loops below drive that looper with
        // idleMainLooper.
        RxAndroidPlugins.reset();
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        CastGridFragment grid = null;
        // Polls until the home screen has attached a CastGridFragment holding at least one cast,
        // idling the main looper each round so the fetched list is delivered. If several fragments
        // match, the last one found is kept.
        for (int i = 0; i < 50 && (grid == null || grid.getCount() == 0); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                grid = f instanceof CastGridFragment ? (CastGridFragment) f : grid;
            }
        }
        AbsListView list = grid.getView().findViewById(android.R.id.list);
        // Taps the first row through the click handler directly. The profile intent it starts is
        // taken from the shadow and used to build the profile screen.
        grid.onItemClick(list, grid.getView(0, null, list), 0, 0);
        Intent tapped = shadowOf(home).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, tapped).setup().get();
        ViewPager pages = profile.findViewById(R.id.view_pager);
        for (int i = 0; i < 50 && pages.getAdapter() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The pager gets its adapter only after looper idling, and it is then expected to hold two
        // pages.
        assertEquals(2, pages.getAdapter().getCount());
    }

    @Test
    public void aUserIsFoundByUsernameWithTopFollowers() {
        User pal = signUp("pal");
        new UserAPI().saveAccount(signUp("fan"));
        // fan follows pal, so fan is expected first among pal's top followers when pal is looked
        // up by username.
        new UserAPI().follow(pal.id).blockingFirst();
        User shown = new UserAPI().show("pal").blockingFirst();
        assertEquals(pal.id, shown.id);
        assertEquals("fan", shown.top_followers.get(0).username);
    }

    @Test
    public void aSocialSignInIsNewOnlyOnceWithNotificationsOn() {
        // The same social token sent twice must map to one account that is new only the first
        // time. Every notification flag is expected to be on for a new account.
        User first = new AccountAPI().loginBySocial("phone-token", "facebook_account_kit", null).blockingFirst();
        assertTrue(first.is_new);
        assertTrue(first.is_like_notification_enabled && first.is_live_notification_enabled
                && first.is_text_notification_enabled && first.is_follow_notification_enabled
                && first.is_notification_sound_enabled);
        User again = new AccountAPI().loginBySocial("phone-token", "facebook_account_kit", null).blockingFirst();
        assertEquals(first.id, again.id);
        assertFalse(again.is_new);
    }

    @Test
    public void anUploadedAvatarIsServedAtTheUsersAddress() throws Exception {
        User me = signUp("painter");
        new UserAPI().saveAccount(me);
        // A few bytes are enough, because the check compares the served file byte for byte with
        // what was sent and does not decode an image.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Account account = new Account();
        account.username = "painter";
        account.avatar_base64 = Base64.encodeToString(jpeg, Base64.NO_WRAP);
        User updated = new AccountAPI().update(account).blockingFirst();
        // The new avatar must get a URL different from the sign-up one, and that URL must serve
        // exactly the uploaded bytes.
        assertFalse(updated.avatar.medium_url.equals(me.avatar.medium_url));
        assertArrayEquals(jpeg, fetch(updated.avatar.medium_url));
    }

    @Test
    public void anEmailIsVerifiedWithTheMailedFourDigitCode() {
        new UserAPI().saveAccount(signUp("mailer"));
        new AccountAPI().sendEmailVerifyCode(new Email("new@example.com")).blockingFirst();
        // The code is read from the mail the server recorded for that address: the first
        // standalone run of exactly four digits, bounded by word boundaries.
        Matcher code = Pattern.compile("\\b\\d{4}\\b").matcher(server.mailTo("new@example.com"));
        assertTrue(code.find());
        assertTrue(new AccountAPI().bindingEmail(new Confirmation("new@example.com", code.group()))
                .blockingFirst().is_email_confirmed);
    }

    /**
     * Bytes written as the uploaded video and expected back unchanged from the moment's video URL.
     */
    private static final byte[] CLIP = {0, 0, 0, 24, 'f', 't', 'y', 'p'};

    /** Uploads a moment of the signed-in user through the upload service. */
    private static Moment upload(User maker) throws Exception {
        // Writes a tiny video and an 8x8 JPEG cover into the cache directory, then runs
        // UploadService by hand. startUpload only starts an intent, which the shadow hands back so
        // the service can be built and started with it.
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(CLIP);
        }
        File cover = new File(app.getCacheDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        UploadService.startUpload(app, video.getPath(), cover.getPath(), "my clip", 0, 7);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
        // The upload may finish after startCommand returns, so the maker's moments are polled, and
        // the first one listed is returned.
        List<Moment> moments = new MomentAPI().loadMore(maker.id, null).blockingFirst();
        for (int i = 0; i < 50 && moments.isEmpty(); i++) {
            Thread.sleep(100);
            moments = new MomentAPI().loadMore(maker.id, null).blockingFirst();
        }
        return moments.get(0);
    }

    @Test
    public void anUploadedMomentKeepsItsVideoAndSnapshot() throws Exception {
        User maker = signUp("maker");
        new UserAPI().saveAccount(maker);
        Moment moment = upload(maker);
        assertArrayEquals(CLIP, fetch(moment.video_url));
        // Masking with 0xFF turns the signed byte, -1 for 0xFF, into 255, so it compares equal to
        // the int 0xFF.
        assertEquals(0xFF, fetch(moment.snapshot.medium_url)[0] & 0xFF);
    }

    @Test
    public void commentsPageByTheLastCommentsDate() throws Exception {
        User maker = signUp("maker");
        new UserAPI().saveAccount(maker);
        Moment moment = upload(maker);
        HomeAPI homeApi = new HomeAPI();
        // There are 21 comments, one more than a page of 20. Pages run newest first, so the first
        // page holds comments 20 down to 1. Passing the created_at of its last row as the cursor
        // yields only comment 0.
        for (int i = 0; i < 21; i++) {
            homeApi.postComments(moment.id, "comment " + i).blockingFirst();
        }
        List<Comment> page = homeApi.getComments(moment.id, null).blockingFirst();
        assertEquals(20, page.size());
        assertEquals("comment 20", page.get(0).content);
        List<Comment> next = homeApi.getComments(moment.id, page.get(19).created_at).blockingFirst();
        assertEquals(1, next.size());
        assertEquals("comment 0", next.get(0).content);
    }
}
