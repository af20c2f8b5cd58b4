/*
 * Looks up the live server for a region, running the call on the io scheduler and delivering its
 * Server on the main thread.
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import tv.shou.android.api.model.Server;

/**
 * Wraps IServerAPI with the same subscribeOn/observeOn chain as the other API classes.
 */
public class ServerAPI extends ShouAPI {
    private final IServerAPI mServerAPI;

    public ServerAPI() {
        // The interface is bound once here, so a base address changed later does not reach this
        // instance.
        mServerAPI = getInstance().create(IServerAPI.class);
    }

    public Observable<Server> getServerAddress(String region) {
        return mServerAPI.address(region).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
