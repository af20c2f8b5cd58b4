/*
 * Exercises the account, user and cast API classes against the server that ServerTestBase starts
 * before each test. Each test signs users up with signUp and switches the acting user with
 * saveAccount. It blocks on each call's first emission, so requests run strictly in order.
 * Refusals surface as RuntimeExceptions, whose HTTP code status reads. The live-cast test also
 * relies on goLive and then polls until the posted app shows on the cast.
 */
package tv.shou.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import retrofit2.HttpException;
import retrofit2.Response;
import tv.shou.android.api.model.AppInfo;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.User;

/** The API classes against the stand-in server, on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest extends ServerTestBase {

    /**
     * Returns the HTTP code of a Retrofit HttpException, or -1 for any other failure. A network or
     * parsing error therefore never equals an expected 401 or 422, and the assertion fails.
     */
    private static int status(Throwable e) {
        return e instanceof HttpException ? ((HttpException) e).code() : -1;
    }

    @Test
    public void signUpSignInAndRefusals() {
        User created = signUp("alice");
        assertNotNull(created.authentication_token);

        User signedIn = new AccountAPI().loginByIdentify("alice@example.com", "secret123").blockingFirst();
        assertEquals(created.id, signedIn.id);
        assertEquals("alice", signedIn.username);

        // A wrong password must be refused with 401; reaching fail() would mean the call
        // succeeded.
        try {
            new AccountAPI().loginByIdentify("alice", "wrong").blockingFirst();
            fail();
        } catch (RuntimeException e) {
            assertEquals(401, status(e));
        }
        // Signing up the same name a second time is expected to be rejected with 422.
        try {
            signUp("alice");
            fail();
        } catch (RuntimeException e) {
            assertEquals(422, status(e));
        }
        // No token yet: the account check is refused.
        try {
            new AccountAPI().check().blockingFirst();
            fail();
        } catch (RuntimeException e) {
            assertEquals(401, status(e));
        }
        // Once the signed-in user is saved, check must answer with the same id that sign-up
        // returned.
        new UserAPI().saveAccount(signedIn);
        assertEquals(created.id, new AccountAPI().check().blockingFirst().id);
    }

    @Test
    public void followUnfollowAndFollowerPages() {
        User star = signUp("star");
        UserAPI userApi = new UserAPI();
        // Twenty-two followers is two more than one page, so the list must split into a full page
        // of 20 and a second page of 2. Each fan becomes the acting user before it follows.
        for (int i = 0; i < 22; i++) {
            userApi.saveAccount(signUp("fan" + i));
            assertTrue(userApi.follow(star.id).blockingFirst().is_following);
        }

        Response<List<User>> first = userApi.getFollowers(star.id, null).blockingFirst();
        assertEquals(20, first.body().size());
        // The next page is named by a response header rather than the body. Its value goes back as
        // the cursor, and the last page carries no such header.
        String next = first.headers().get("X-Shou-Next-Page");
        assertNotNull(next);
        Response<List<User>> second = userApi.getFollowers(star.id, next).blockingFirst();
        assertEquals(2, second.body().size());
        assertNull(second.headers().get("X-Shou-Next-Page"));

        User unfollowed = userApi.unFollow(star.id).blockingFirst();
        assertFalse(unfollowed.is_following);
        // The acting user is fan21, the last one saved, so 22 follows minus this one unfollow
        // leaves 21.
        assertEquals(21, unfollowed.followers_count);
    }

    @Test
    public void aLiveCastGetsItsAppAndIsLikedAndUnliked() throws Exception {
        UserAPI userApi = new UserAPI();
        userApi.saveAccount(signUp("caster"));
        // The cast goes live when the engine's stream starts at the ingest address.
        goLive();
        User caster = new AccountAPI().check().blockingFirst();
        assertTrue(caster.is_live);

        AppInfo game = new AppInfo();
        game.label = "Game";
        game.packageName = "com.example.game";
        CastAPI castApi = new CastAPI();
        castApi.postCastInfo(RuntimeEnvironment.getApplication(), game, 1.5);
        Cast cast = castApi.show(caster.cast.id).blockingFirst();
        // postCastInfo is not awaited, so the cast is polled up to 50 times at 100 ms, about five
        // seconds, until the server records the app.
        for (int i = 0; i < 50 && cast.app == null; i++) {
            Thread.sleep(100);
            cast = castApi.show(caster.cast.id).blockingFirst();
        }
        assertEquals("com.example.game", cast.app.package_name);

        // The like comes from a second user, viewer. likes_count goes from 0 to 1 and back to 0,
        // and is_liked_by follows the acting user.
        userApi.saveAccount(signUp("viewer"));
        Cast liked = castApi.like(caster.cast.id).blockingFirst();
        assertEquals(1, liked.likes_count);
        assertTrue(liked.is_liked_by);
        Cast unliked = castApi.unlike(caster.cast.id).blockingFirst();
        assertEquals(0, unliked.likes_count);
        assertFalse(unliked.is_liked_by);
    }
}
