/*
 * Wraps a user request interface, built from the inherited getInstance(), and keeps the signed-in
 * account in a persistent key/value store with an in-memory cache. Every method that returns an
 * Observable subscribes it on the IO scheduler and delivers results on the Android main thread;
 * show(String, Callback) enqueues a call instead. Paged lists send per=20 plus an optional next
 * cursor. saveAccount writes all account fields to the store and makes the given User the cache,
 * while getAccount rebuilds the cache lazily from the store. The narrower save methods write only
 * to the store until updateAccount or updateCurrentUser pulls the values back into the cache.
 */
package tv.shou.android.api;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import retrofit2.Callback;
import retrofit2.Response;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Map;

import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.Gem;
import tv.shou.android.api.model.Image;
import tv.shou.android.api.model.Msg;
import tv.shou.android.api.model.Preference;
import tv.shou.android.api.model.User;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.util.Logger;

public class UserAPI extends ShouAPI {

    private final static String LOG_TAG = "UserAPI";

    /**
     * Request interface created once in the constructor; every network method below delegates to
     * it.
     */
    private IUserAPI mUserAPI;
    /**
     * Persistent store holding the account under fixed string keys; getAccount reads them, the
     * save methods write them, clearAccount removes them.
     */
    private KeyValueStore mSession;

    /**
     * Cached account; null means the next getAccount rebuilds it from the store. The partial save
     * methods never update it, so it can lag behind the store.
     */
    private User mCurrentUser;

    public UserAPI() {
        mSession = new KeyValueStore();
        mUserAPI = getInstance().create(IUserAPI.class);
    }

    /**
     * Result arrives on the main thread, so subscribers may touch views directly.
     */
    public Observable<User> show(String user_id) {
        return mUserAPI.show(user_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Callback variant: uses the interface's showUser call and enqueues it asynchronously, with no
     * Rx schedulers involved.
     */
    public void show(String user_id, Callback<User> callback) {
        mUserAPI.showUser(user_id).enqueue(callback);
    }

    public Observable<List<Cast>> getVideos(String user_id) {
        return mUserAPI.casts(user_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<User>> listForApp(String app_name) {
        return mUserAPI.listForApp(app_name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Page size is fixed at 20; a null next_page leaves out "next" and so asks for the first page.
     * The full Response is returned so the caller can read status and headers, not just the body.
     */
    public Observable<Response<List<User>>> getFollowing(String user_id, String next_page) {
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        if (next_page != null) options.put("next", next_page);

        return mUserAPI.following(user_id, options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same paging scheme as getFollowing: per=20, plus "next" only when a cursor is given.
     */
    public Observable<Response<List<User>>> getFollowers(String user_id, String next_page) {
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        if (next_page != null) options.put("next", next_page);

        return mUserAPI.followers(user_id, options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<User>> getTopFollowers(String user_id) {
        return mUserAPI.top_followers(user_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<User>> haters(String user_id) {
        return mUserAPI.haters(user_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<User>> moderators(String user_id) {
        return mUserAPI.moderators(user_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Shortcut for gems on a cast: is_moment is false, so "casts" is sent.
     */
    public Observable<User> gems(String cast_id, Gem[] gem_list) {
        return gems(cast_id, gem_list, false);
    }

    public Observable<User> gems(String cast_id, Gem[] gem_list, boolean is_moment) {
        // The flag only picks the string passed as the second argument: true gives "moments",
        // false gives "casts".
        return mUserAPI.gems(cast_id, is_moment ? "moments" : "casts", gem_list)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<User> follow(String user_id) {
        return mUserAPI.follow(user_id, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<User> unFollow(String user_id) {
        return mUserAPI.unfollow(user_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Paged friends list using the same per=20 and optional "next" options.
     */
    public Observable<Response<List<User>>> friends(String next_page) {
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        if (next_page != null) options.put("next", next_page);

        return mUserAPI.friends(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unpaged overload; no options map is sent.
     */
    public Observable<List<User>> friends() {
        return mUserAPI.friends()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<User>> findFriends() {
        return mUserAPI.findFriends()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Object> chat(String chat_token, Msg msg) {
        return mUserAPI.chat(chat_token, msg)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Compares against the cached account's id. TextUtils.equals treats two nulls as equal, so
     * with no stored id a null user_id also counts as me.
     */
    public boolean isMe(String user_id) {
        return TextUtils.equals(getAccount().id, user_id);
    }

    /**
     * getAccount never loads is_cash_enabled from the store, so a user rebuilt there keeps
     * whatever value a new User starts with; only a User passed to saveAccount carries a real
     * value.
     */
    public boolean isCashEnabled() {
        return getAccount().is_cash_enabled;
    }

    /**
     * True only when id, token and username are all non-empty. After clearAccount this stays true
     * until updateAccount drops the cache, because the cached user still holds the old values.
     */
    public boolean hasToken() {
        final User user = getAccount();
        return user != null
                && !TextUtils.isEmpty(user.id)
                && !TextUtils.isEmpty(user.authentication_token)
                && !TextUtils.isEmpty(user.username);
    }

    /* Account Management */

    public User updateAccount() {
        // Dropping the cache forces getAccount to rebuild from the store, picking up any
        // store-only writes.
        mCurrentUser = null;
        return getAccount();
    }

    /**
     * Builds the user once from the store and caches it; missing strings become null, missing
     * numbers 0 and missing flags false, so the result is never null.
     */
    public User getAccount() {
        if (mCurrentUser == null) {
            final User user = new User();
            user.id = mSession.getString("user_id", null);
            user.authentication_token = mSession.getString("user_token", null);
            user.web_url = mSession.getString("web_url", null);
            user.email = mSession.getString("email", null);
            user.biography = mSession.getString("biography", null);
            user.username = mSession.getString("username", null);
            user.display_name = mSession.getString("display_name", null);
            user.stream_milliseconds = mSession.getLong("stream_milliseconds", 0L);

            // Users built here always get non-null avatar and cover objects, even when every URL
            // is null.
            user.avatar = new Image();
            user.avatar.small_url = mSession.getString("avatar_small", null);
            user.avatar.medium_url = mSession.getString("avatar_medium", null);
            user.avatar.large_url = mSession.getString("avatar_large", null);

            user.cover = new Image();
            user.cover.small_url = mSession.getString("cover_small", null);
            user.cover.medium_url = mSession.getString("cover_medium", null);
            user.cover.large_url = mSession.getString("cover_large", null);


            // Store keys differ from field names, e.g. "num_videos" holds casts_count; keep both
            // sides in step with saveAccount.
            user.casts_count = mSession.getInt("num_videos", 0);
            user.followers_count = mSession.getInt("num_followers", 0);
            user.following_count = mSession.getInt("num_following", 0);
            user.views_count = mSession.getInt("num_views", 0);

            user.firebase_jwt_v2 = mSession.getString("firebase_jwt", null);

            // Flags are stored as ints; any nonzero value reads as true, and saveAccount writes 1
            // or 0.
            user.is_email_confirmed = mSession.getInt("is_email_confirmed", 0) != 0;
            user.phone = mSession.getString("phone", null);
            user.is_phone_confirmed = mSession.getInt("is_phone_confirmed", 0) != 0;
            user.coins_amount = mSession.getInt("coins_amount", 0);
            user.is_account_confirmed = mSession.getInt("is_account_confirmed", 0) != 0;

            user.is_verified = mSession.getInt("is_verified", 0) != 0;
            mCurrentUser = user;

            // Preference defaults (2, 1, 480, 1024, false) apply whenever a key was never written,
            // for example before any saveAccount with a preference.
            final Preference pref = new Preference();
            pref.video_source_engine = mSession.getInt("pref_key_video_source_engine", 2);
            pref.video_encoding_engine = mSession.getInt("pref_key_video_encoding_engine", 1);
            pref.video_resolution = mSession.getInt("pref_key_video_resolution", 480);
            pref.video_bitrate = mSession.getInt("pref_key_video_bitrate", 1024);
            pref.video_swap_uv = mSession.getBoolean("pref_key_video_swap_uv", false);
            mCurrentUser.preference = pref;
        }
        return mCurrentUser;
    }

    /**
     * Persists every account field and then caches the caller's own object, so later changes to it
     * show through getAccount. me must be non-null. is_cash_enabled is not written.
     */
    public void saveAccount(User me) {
        Logger.info(LOG_TAG, "Trying to setup account information...");
        mSession.putString("user_id", me.id);
        mSession.putString("user_token", me.authentication_token);
        mSession.putString("web_url", me.web_url);
        mSession.putString("email", me.email);
        mSession.putString("biography", me.biography);
        mSession.putString("username", me.username);
        mSession.putString("display_name", me.display_name);
        mSession.putLong("stream_milliseconds", me.stream_milliseconds);

        // With a null avatar or cover the old URL keys stay in the store, and a later rebuild
        // shows them again.
        if (me.avatar != null) {
            mSession.putString("avatar_small", me.avatar.small_url);
            mSession.putString("avatar_medium", me.avatar.medium_url);
            mSession.putString("avatar_large", me.avatar.large_url);
        }

        if (me.cover != null) {
            mSession.putString("cover_small", me.cover.small_url);
            mSession.putString("cover_medium", me.cover.medium_url);
            mSession.putString("cover_large", me.cover.large_url);
        }

        mSession.putInt("num_videos", me.casts_count);
        mSession.putInt("num_followers", me.followers_count);
        mSession.putInt("num_following", me.following_count);
        mSession.putInt("num_views", me.views_count);

        mSession.putString("firebase_jwt", me.firebase_jwt_v2);
        mSession.putInt("is_email_confirmed", me.is_email_confirmed ? 1 : 0);
        mSession.putString("phone", me.phone);
        mSession.putInt("is_phone_confirmed", me.is_phone_confirmed ? 1 : 0);
        mSession.putInt("is_account_confirmed", me.is_account_confirmed ? 1 : 0);
        mSession.putInt("coins_amount", me.coins_amount);
        mSession.putInt("is_verified", me.is_verified ? 1 : 0);

        // A null preference leaves the stored preference keys untouched.
        if (me.preference != null) {
            mSession.putInt("pref_key_video_source_engine", me.preference.video_source_engine);
            mSession.putInt("pref_key_video_encoding_engine", me.preference.video_encoding_engine);
            mSession.putInt("pref_key_video_resolution", me.preference.video_resolution);
            mSession.putInt("pref_key_video_bitrate", me.preference.video_bitrate);
            mSession.putBoolean("pref_key_video_swap_uv", me.preference.video_swap_uv);
        }
        mCurrentUser = me;
        Logger.info(LOG_TAG, "Trying to setup account information... DONE");
    }

    /**
     * Store-only write: the cached user keeps its old coins_amount until updateAccount rebuilds
     * it.
     */
    public void saveCoinsAmount(User me) {
        if (mSession != null) mSession.putInt("coins_amount", me.coins_amount);
    }

    /**
     * Store-only write; call updateCurrentUser afterwards to copy email and confirmation flags
     * into the cache.
     */
    public void saveAccountEmail(Account account) {
        if (mSession != null) {
            mSession.putString("email", account.email);
            mSession.putInt("is_email_confirmed", account.is_email_confirmed ? 1 : 0);
            mSession.putInt("is_account_confirmed", account.is_account_confirmed ? 1 : 0);
        }
    }

    /**
     * Copies email, phone and the three confirmation flags from the store into the cache; counts
     * and coins are not refreshed.
     */
    public User updateCurrentUser() {
        if (mCurrentUser == null) {
            // getAccount already assigns the cache, so this assignment only repeats its result.
            mCurrentUser = this.getAccount();
        }
        mCurrentUser.email = mSession.getString("email", null);
        mCurrentUser.is_email_confirmed = mSession.getInt("is_email_confirmed", 0) != 0;
        mCurrentUser.phone = mSession.getString("phone", null);
        mCurrentUser.is_phone_confirmed = mSession.getInt("is_phone_confirmed", 0) != 0;
        mCurrentUser.is_account_confirmed = mSession.getInt("is_account_confirmed", 0) != 0;
        return mCurrentUser;
    }

    /**
     * A null user is ignored; like the other partial saves, this does not change the cache.
     */
    public void saveAccountNumbers(User me) {
        if (me != null && mSession != null) {
            mSession.putInt("num_videos", me.casts_count);
            mSession.putInt("num_followers", me.followers_count);
            mSession.putInt("num_following", me.following_count);
            mSession.putInt("num_views", me.views_count);
        }
    }

    /**
     * Store-only write, paired with updateCurrentUser the same way as saveAccountEmail.
     */
    public void saveAccountPhone(Account account) {
        if (mSession != null) {
            mSession.putString("phone", account.phone);
            mSession.putInt("is_phone_confirmed", account.is_phone_confirmed ? 1 : 0);
            mSession.putInt("is_account_confirmed", account.is_account_confirmed ? 1 : 0);
        }
    }

    /**
     * Removes these keys from the store only; getAccount keeps returning the cached user until
     * updateAccount. Keys not listed, such as preferences, coins_amount, is_verified and
     * stream_milliseconds, keep their values.
     */
    public void clearAccount() {
        final String[] keys = new String[]{
                "user_id",
                "user_token",
                "email",
                "biography",
                "username",
                "display_name",
                "avatar_large",
                "avatar_medium",
                "avatar_small",
                "cover_large",
                "cover_medium",
                "cover_small",
                "num_views",
                "num_followers",
                "num_following",
                "num_videos",
                "web_url",
                "firebase_jwt",
                "is_email_confirmed",
                "phone",
                "is_phone_confirmed",
                "is_account_confirmed",
        };

        for (String key : keys) mSession.remove(key);
    }
}
