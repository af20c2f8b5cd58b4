/*
 * Wraps the user REST endpoints and keeps the signed-in account in two places: a key-value session
 * store, and a users table reached through the app's content provider. The endpoint methods only
 * forward to a Retrofit-generated IUserAPI. getAccount lazily rebuilds a User from the session
 * keys and caches it in mCurrentUser. saveAccount writes the store, upserts the provider row, then
 * replaces the cache. saveAccountNumbers patches only the four counters in all three places, and
 * clearAccount removes the account keys and drops the cache so the next getAccount reloads.
 */
package com.zenmelix.shou.api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmelix.shou.api.model.Cash;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.Image;
import com.zenmelix.shou.api.model.Preference;
import com.zenmelix.shou.api.model.ShouCashConsume;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.user.APIProvider;

import async.AsyncResult;
import io.vec.util.IoUtil;
import io.vec.util.kv.KeyValueStore;
import io.vec.util.Logger;

import java.util.List;

import retrofit.Callback;

public class UserAPI extends BaseAPI {
    private static final String LOG_TAG = "UserAPI";

    /**
     * Persistent store holding the account under fixed string keys; getAccount, saveAccount,
     * saveAccountNumbers and clearAccount must all use the same key names, or values written by
     * one are not seen by another.
     */
    private KeyValueStore mSession;
    /**
     * Cached account. It is null until getAccount builds it or saveAccount sets it, and
     * clearAccount resets it to null so the next getAccount rebuilds it from the store.
     */
    private User mCurrentUser;
    /**
     * Created once in the constructor from the rest adapter supplied by BaseAPI.
     */
    private IUserAPI mUserAPI;

    public UserAPI(Context context) {
        super(context);
        mSession = new KeyValueStore(context);
        mUserAPI = getRestAdapter().create(IUserAPI.class);
    }

    /**
     * Every method from here through friends only forwards to mUserAPI: the AsyncResult forms
     * return a handle for the pending result, and the Callback forms deliver the outcome through
     * Retrofit's callback.
     */
    public AsyncResult<User> show(String userId) {
        return mUserAPI.show(userId);
    }

    public void show(String userId, Callback<User> callback) {
        mUserAPI.show(userId, callback);
    }

    public AsyncResult<List<Cast>> getVideos(String userId) {
        return mUserAPI.casts(userId);
    }

    public AsyncResult<List<User>> listForApp(String user) {
        return mUserAPI.listForApp(user);
    }

    public AsyncResult<List<User>> getFollowing(String user) {
        return mUserAPI.following(user);
    }

    public AsyncResult<List<User>> getFollowers(String user) {
        return mUserAPI.followers(user);
    }

    public AsyncResult<List<User>> haters(String user) {
        return mUserAPI.haters(user);
    }

    public AsyncResult<List<User>> moderators(String user) {
        return mUserAPI.moderators(user);
    }

    public AsyncResult<ShouCashConsume> coins(String id, Cash body) {
        return mUserAPI.coins(id, body);
    }

    public void follow(String id, Callback<User> callback) {
        mUserAPI.follow(id, "", callback);
    }

    public void unfollow(String id, Callback<User> callback) {
        mUserAPI.unfollow(id, callback);
    }

    public AsyncResult<List<User>> friends() {
        return mUserAPI.friends();
    }

    /**
     * getAccount never returns null, so this cannot throw. TextUtils.equals counts two nulls as
     * equal, so with no stored user_id a null argument returns true.
     */
    public boolean isMe(String user) {
        return TextUtils.equals(getAccount().id, user);
    }

    /**
     * getAccount does not read is_cash_enabled from the store, so after a reload this is whatever
     * a new User holds; only an object passed to saveAccount carries a server value.
     */
    public boolean isCashEnabled() {
        return getAccount().is_cash_enabled;
    }

    /**
     * True only when id, authentication_token and username are all non-empty. An account with a
     * token but no username still counts as signed out.
     */
    public boolean hasToken() {
        User user = getAccount();
        return !(user == null || TextUtils.isEmpty(user.id) ||
                TextUtils.isEmpty(user.authentication_token) ||
                TextUtils.isEmpty(user.username));
    }

    /**
     * Returns the signed-in user, loading it from the session store on first use.
     */
    public User getAccount() {
        if (mCurrentUser == null) {
            // Missing keys fall back to null strings and zero counts. Avatar and cover are always
            // fresh Image objects on this path, so their URLs can be read without a null check.
            User user = new User();
            user.id = mSession.getString("user_id", null);
            user.authentication_token = mSession.getString("user_token", null);
            user.web_url = mSession.getString("web_url", null);
            user.email = mSession.getString("email", null);
            user.biography = mSession.getString("biography", null);
            user.username = mSession.getString("username", null);
            user.display_name = mSession.getString("display_name", null);

            user.avatar = new Image();
            user.avatar.small_url = mSession.getString("avatar_small", null);

            user.avatar.medium_url = mSession.getString("avatar_medium", null);

            user.avatar.large_url = mSession.getString("avatar_large", null);

            user.cover = new Image();
            user.cover.small_url = mSession.getString("cover_small", null);

            user.cover.medium_url = mSession.getString("cover_medium", null);

            user.cover.large_url = mSession.getString("cover_large", null);

            user.casts_count = mSession.getInt("num_videos", 0);
            user.followers_count = mSession.getInt("num_followers", 0);
            user.following_count = mSession.getInt("num_following", 0);
            user.views_count = mSession.getInt("num_views", 0);
            user.firebase_jwt = mSession.getString("firebase_jwt", null);
            // Stored as an int because saveAccount writes 1 or 0; any non-zero value reads as
            // true.
            user.archive_casts = mSession.getInt("archive_casts", 0) != 0;


            // The cache is set before the preference is attached. The preference is attached to
            // the same object, so it still appears in what is returned.
            mCurrentUser = user;

            Preference pref = new Preference();
            // Defaults apply when a key was never saved, so a fresh store yields source engine 2,
            // encoding engine 1, resolution 480, bitrate 1024, swap off and audio source 0.
            pref.video_source_engine = mSession.getInt("pref_key_video_source_engine", 2);
            pref.video_encoding_engine = mSession.getInt("pref_key_video_encoding_engine", 1);
            pref.video_resolution = mSession.getInt("pref_key_video_resolution", 480);
            pref.video_bitrate = mSession.getInt("pref_key_video_bitrate", 1024);
            pref.video_swap_uv = mSession.getBoolean("pref_key_video_swap_uv", false);
            pref.audio_source = mSession.getInt("pref_key_audio_source", 0);

            mCurrentUser.preference = pref;
        }
        return mCurrentUser;
    }

    /**
     * Persists every account field and replaces the cache. The user must be non-null, since its
     * fields are read without a check.
     */
    public void saveAccount(User user) {
        Logger.d(LOG_TAG, "Trying to setup account information...");
        mSession.putString("user_id", user.id);
        mSession.putString("user_token", user.authentication_token);
        mSession.putString("web_url", user.web_url);
        mSession.putString("email", user.email);
        mSession.putString("biography", user.biography);
        mSession.putString("username", user.username);
        mSession.putString("display_name", user.display_name);

        // Avatar and cover keys are written only when present, so a user without them leaves the
        // previously stored URLs in place.
        if (user.avatar != null) {
            mSession.putString("avatar_small", user.avatar.small_url);
            mSession.putString("avatar_medium", user.avatar.medium_url);
            mSession.putString("avatar_large", user.avatar.large_url);
        }

        if (user.cover != null) {
            mSession.putString("cover_small", user.cover.small_url);
            mSession.putString("cover_medium", user.cover.medium_url);
            mSession.putString("cover_large", user.cover.large_url);
        }

        mSession.putInt("num_videos", user.casts_count);
        mSession.putInt("num_followers", user.followers_count);
        mSession.putInt("num_following", user.following_count);
        mSession.putInt("num_views", user.views_count);
        mSession.putString("firebase_jwt", user.firebase_jwt);
        mSession.putInt("archive_casts", user.archive_casts ? 1 : 0);

        // Preference keys follow the same rule: a null preference keeps the stored values.
        if (user.preference!=null) {
            mSession.putInt("pref_key_video_source_engine", user.preference.video_source_engine);
            mSession.putInt("pref_key_video_encoding_engine", user.preference.video_encoding_engine);
            mSession.putInt("pref_key_video_resolution", user.preference.video_resolution);
            mSession.putInt("pref_key_video_bitrate", user.preference.video_bitrate);
            mSession.putBoolean("pref_key_video_swap_uv", user.preference.video_swap_uv);
            mSession.putInt("pref_key_audio_source", user.preference.audio_source);
        }

        // The provider row is written before the cache is replaced. If the provider call throws,
        // the store is already updated but mCurrentUser still holds the old object.
        saveUserInProvider(user);

        // The passed object itself becomes the cache, so a null avatar, cover or preference on it
        // stays null in what getAccount returns until the cache is cleared.
        mCurrentUser = user;

        Logger.d(LOG_TAG, "Trying to setup account information... DONE");
    }

    /**
     * Updates only the four counters in the store, the cache (if already loaded) and the provider.
     * A null user or store returns without doing anything.
     */
    public void saveAccountNumbers(User user) {
        if (user == null || mSession == null) {
            return;
        }

        mSession.putInt("num_videos", user.casts_count);
        mSession.putInt("num_followers", user.followers_count);
        mSession.putInt("num_following", user.following_count);
        mSession.putInt("num_views", user.views_count);

        if (mCurrentUser != null) {
            mCurrentUser.casts_count = user.casts_count;
            mCurrentUser.followers_count = user.followers_count;
            mCurrentUser.following_count = user.following_count;
            mCurrentUser.views_count = user.views_count;
        }

        // update to the user provider
        ContentResolver cr = mContext.getContentResolver();
        // Unlike saveUserInProvider, this only updates an existing row for user.id; if none is
        // found, nothing is inserted.
        Cursor cursor = cr.query(APIProvider.usersUri, new String[] {"_id"}, "user_id = ?", new String[] { user.id }, null);
        if ( cursor != null && cursor.moveToFirst() ) {
            int id = cursor.getInt(0);
            ContentValues values = new ContentValues();
            values.put("num_videos", user.casts_count);
            values.put("num_followers", user.followers_count);
            values.put("num_following", user.following_count);
            values.put("num_views", user.views_count);

            Uri uri = ContentUris.withAppendedId(APIProvider.usersUri, id);
            cr.update(uri, values, null, null);
        }

        IoUtil.closeQuietly(cursor);
    }

    /**
     * Only these account keys are removed. The pref_key_* entries are not listed, so video and
     * audio preferences survive, and the provider row is left as it is.
     */
    public void clearAccount() {
        String[] keys = new String[] {
                "user_id", "user_token", "email", "biography", "username",
                "display_name", "avatar_large", "avatar_medium", "avatar_small",
                "cover_large", "cover_medium", "cover_small",
                "num_views", "num_followers", "num_following", "num_videos",
                "web_url", "firebase_jwt", "archive_casts"
        };
        for (String key : keys) {
            mSession.remove(key);
        }
        mCurrentUser = null;
    }

    /**
     * Upserts the user into the provider's users table, keyed by user_id.
     */
    private void saveUserInProvider(User user) {
        ContentResolver cr = mContext.getContentResolver();
        // Only the _id column is needed; it is used to build the row URI for the update.
        Cursor cursor = cr.query(APIProvider.usersUri, new String[] {"_id"}, "user_id = ?", new String[] { user.id }, null);

        ContentValues values = new ContentValues();
        values.put("user_id", user.id);
        values.put("web_url", user.web_url);
        values.put("biography", user.biography);
        values.put("username", user.username);
        values.put("display_name", user.display_name);
        // Avatar columns are set only when an avatar exists. Cover URLs are never written to the
        // provider.
        if (user.avatar != null) {
            values.put("avatar_large", user.avatar.large_url);
            values.put("avatar_medium", user.avatar.medium_url);
            values.put("avatar_small", user.avatar.small_url);
        }
        values.put("num_videos", user.casts_count);
        values.put("num_followers", user.followers_count);
        values.put("num_following", user.following_count);
        values.put("num_views", user.views_count);
        values.put("is_followed_by", user.is_followed_by);
        values.put("is_following", user.is_following);
        values.put("firebase_jwt", user.firebase_jwt);
        // Unlike the session store, which holds 1 or 0, this column receives the boolean directly.
        values.put("archive_casts", user.archive_casts);

        // With several matching rows, only the first row's _id is updated; with none, or with a
        // null cursor, a new row is inserted.
        if ( cursor != null && cursor.moveToFirst() ) {
            int id = cursor.getInt(0);
            Uri uri = ContentUris.withAppendedId(APIProvider.usersUri, id);
            cr.update(uri, values, null, null);
        } else {
            cr.insert(APIProvider.usersUri, values);
        }
        IoUtil.closeQuietly(cursor);
    }
}
