package tv.shou.android.api;

import android.support.v4.util.ArrayMap;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Map;

import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.Report;

/**
 * Wraps IMomentAPI. A user's moments are paged 20 at a time by the id of the last moment loaded.
 */
public class MomentAPI extends ShouAPI {
    private final IMomentAPI mMomentAPI;

    public MomentAPI() {
        mMomentAPI = getInstance().create(IMomentAPI.class);
    }

    public Observable<Moment> get(String moment_id) {
        return mMomentAPI.show(moment_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The page of user_id's moments that follows lastId.
     */
    public Observable<List<Moment>> loadMore(String user_id, String lastId) {
        return loadMore(user_id, lastId, false);
    }

    /**
     * With include set, the page starts with the moment lastId itself instead of the one after
     * it. A null lastId asks for the first page.
     */
    public Observable<List<Moment>> loadMore(String user_id, String lastId, boolean include) {
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        if (lastId != null)
            options.put("last", lastId);
        if (include)
            options.put("include", "true");

        return mMomentAPI.moments(user_id, options).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<String> share(String moment_id) {
        return mMomentAPI.share(moment_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends an empty string as the body, the same way CastAPI.like does.
     */
    public Observable<Moment> like(String moment_id) {
        return mMomentAPI.like(moment_id, "").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Moment> unlike(String moment_id) {
        return mMomentAPI.unlike(moment_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Moment> delete(String moment_id) {
        return mMomentAPI.delete(moment_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<String> report(String moment_id, Report report) {
        return mMomentAPI.report(moment_id, report).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
