/*
 * Gives the message calls as Observables that run the request on RxJava's io scheduler and deliver
 * the result on the Android main thread; each method only passes its arguments on to IMessageAPI.
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import tv.shou.android.api.model.Message;
import tv.shou.android.api.model.ShareCast;
import tv.shou.android.api.model.ShareMoment;

/**
 * Wraps IMessageAPI with the same subscribeOn/observeOn chain as the other API classes.
 */
public class MessageAPI extends ShouAPI {
    private final IMessageAPI mMessageAPI;

    public MessageAPI() {
        // The service object is built once per MessageAPI, from the object getInstance returns,
        // and every call below reuses it.
        mMessageAPI = getInstance().create(IMessageAPI.class);
    }

    public Observable<List<Message>> messages() {
        // subscribeOn moves the request off the subscribing thread, so it is not made on the main
        // thread; observeOn brings the list back there so that subscribers can update views.
        return mMessageAPI.messages().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Message>> conversation(String user_id) {
        return mMessageAPI.conversation(user_id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends message to the user with user_id and returns the message as the server stored it.
     */
    public Observable<Message> create(String user_id, Message message) {
        return mMessageAPI.create(user_id, message).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Object> shareMoment(ShareMoment share) {
        return mMessageAPI.shareMoment(share).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Object> shareCast(ShareCast share) {
        return mMessageAPI.shareCast(share).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
