/*
 * Wraps ICastAPI for listing, showing, deleting, liking, reporting, sharing and paying coins to
 * casts, and reports the app currently being cast to the server. Most methods forward to ICastAPI
 * and add io/main-thread scheduling; updateCastTitle and postCastInfo instead enqueue the Call
 * returned by update. postCastInfo also uses an IAccountAPI client to learn whether the signed-in
 * user is live and which cast to update. It keeps the last reported AppInfo in mLastApp so that
 * repeated reports for the same package send nothing, and its subscriber callbacks run on the main
 * thread.
 */
package tv.shou.android.api;

import android.content.Context;
import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Callback;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.vec.util.DeviceInfo;

import java.util.List;

import tv.shou.android.SettingsStore;
import tv.shou.android.api.model.App;
import tv.shou.android.api.model.AppInfo;
import tv.shou.android.api.model.Audience;
import tv.shou.android.api.model.Cash;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.Orientation;
import tv.shou.android.api.model.Report;
import tv.shou.android.api.model.ShouCashConsume;
import tv.shou.android.api.model.User;
import tv.shou.android.ui.error.ErrorHandler;

public class CastAPI extends ShouAPI {
    private final ICastAPI mCastAPI;
    /**
     * Used only by postCastInfo, to call check() before updating the live cast.
     */
    private final IAccountAPI mAccountAPI;

    /**
     * The last AppInfo passed to postCastInfo that has not been cleared. Example: after
     * postCastInfo for package "a" the field holds that AppInfo, a second call for "a" sends
     * nothing, and when check() fails or reports the user not live the field is reset to null so
     * the next call for "a" is sent again.
     */
    private AppInfo mLastApp;

    public CastAPI() {
        mCastAPI = getInstance().create(ICastAPI.class);
        mAccountAPI = getInstance().create(IAccountAPI.class);
    }

    /**
     * Sends a Cast with only title set. The result goes to the callback instead of being returned,
     * because ICastAPI.update returns Call rather than Observable.
     */
    public void updateCastTitle(String id, String title, Callback<Void> callback) {
        Cast cast = new Cast();
        cast.title = title;
        mCastAPI.update(id, cast).enqueue(callback);
    }

    public Observable<Cast> delete(String cast_id) {
        return mCastAPI.delete(cast_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Cast>> casts() {
        return mCastAPI.casts().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Cast>> listForApp(String application_id) {
        return mCastAPI.listForApp(application_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Cast> show(String cast_id) {
        return mCastAPI.show(cast_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Cast> like(String id) {
        // The PUT interface requires a @Body, so an empty string is sent; likeCast does the same
        // against the same path.
        return mCastAPI.like(id, "").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Uses the like path with DELETE, while unlikeCast uses the separate "/unlike" path.
     */
    public Observable<Cast> unlike(String likeId) {
        // likeId is placed in the {cast_id_or_token} slot of the path.
        return mCastAPI.unlike(likeId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Cast> likeCast(String id) {
        // Same PUT path and empty body as like; the two methods send identical requests.
        return mCastAPI.likeCast(id, "").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Cast> unlikeCast(String likeId) {
        return mCastAPI.unlikeCast(likeId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<String> report(String cast_id, Report report) {
        // PUT "/casts/{cast_id}/report" with the Report as body; the answer is parsed as a String.
        return mCastAPI.report(cast_id, report).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Audience> audience(String cast_token) {
        // The argument named cast_token fills the {cast_id} path slot.
        return mCastAPI.audience(cast_token).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ShouCashConsume> cash(String cast_id_or_token, Cash cash) {
        // PUT ".../coins" with the Cash body, answered with a ShouCashConsume.
        return mCastAPI.cash(cast_id_or_token, cash).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public void postCastInfo(final Context context, final AppInfo appInfo, final double timestamp) {

        // Runs only when nothing was reported yet or the package differs from the last report;
        // TextUtils.equals treats two null package names as equal, so those would also be skipped.
        if (mLastApp == null || !TextUtils.equals(mLastApp.packageName, appInfo.packageName)) {
            // Set before the request starts, so further calls for the same package made while
            // check() is still pending are skipped too.
            mLastApp = appInfo;

            App app = new App();
            app.label = appInfo.label;
            app.timestamp = timestamp;
            app.package_name = appInfo.packageName;
            // The platform is always the literal "Android".
            app.platform = "Android";

            final Orientation orientation = new Orientation();
            // SettingsStore.getOrientationRotation is given the context and the current display
            // rotation from DeviceInfo, and its result is what gets sent.
            orientation.rotation = SettingsStore
                    .getOrientationRotation(context, DeviceInfo.getDisplayRotation(context));
            // The app and the orientation both carry the same timestamp passed by the caller.
            orientation.timestamp = timestamp;

            final Cast cast = new Cast();
            cast.app = app;
            cast.orientation = orientation;

            // check() is called on the raw interface, so the scheduling chain is repeated here;
            // the returned subscription is not kept, so nothing cancels it.
            mAccountAPI.check().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<User>() {
                        @Override
                        public void accept(User user) throws Exception {
                            // The cast is updated only when the user is live and has a cast with a
                            // non-empty id, which becomes the path value.
                            if (user.is_live && user.cast != null && !TextUtils
                                    .isEmpty(user.cast.id)) {
                                // Retrofit calls onResponse for any HTTP status, so error statuses
                                // are ignored; only a failure to get a response reaches
                                // ErrorHandler, and mLastApp stays set in both cases.
                                mCastAPI.update(user.cast.id, cast).enqueue(new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        ErrorHandler.handle(t);
                                    }
                                });
                            } else if (mLastApp == appInfo) {
                                // The identity check clears the field only if no later call has
                                // replaced it with another AppInfo, so the next report for this
                                // package is sent again.
                                mLastApp = null;
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ErrorHandler.handle(throwable);
                            // Same reset as the not-live case, so a failed account check lets the
                            // same package be retried.
                            if (mLastApp == appInfo) {
                                mLastApp = null;
                            }
                        }
                    });
        }
    }

    public Observable<String> share(String id) {
        // PUT "/casts/{cast_id}/share" with no body; the answer is parsed as a String.
        return mCastAPI.share(id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
