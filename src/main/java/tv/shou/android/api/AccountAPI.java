/*
 * Gives screens an RxJava Observable for each account, login, password, payment,
 * notification-settings and verification call declared in IAccountAPI. The constructor gets an
 * IAccountAPI implementation from the inherited getInstance(), and each method forwards to the
 * matching interface method. The request runs on the io scheduler, and results and errors arrive
 * on the Android main thread. The two login methods build their own Account and add the device
 * description from SystemUtils; every other method passes the caller's model object through
 * unchanged.
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import tv.shou.android.ShouApplication;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.AuthToken;
import tv.shou.android.api.model.Confirmation;
import tv.shou.android.api.model.Email;
import tv.shou.android.api.model.FollowFriends;
import tv.shou.android.api.model.NotificationAction;
import tv.shou.android.api.model.NotificationSettings;
import tv.shou.android.api.model.Payment;
import tv.shou.android.api.model.PurchaseWrapper;
import tv.shou.android.api.model.ResetPassword;
import tv.shou.android.api.model.User;
import tv.shou.android.api.model.Verification;
import tv.shou.android.api.model.VerificationCode;
import tv.shou.android.util.SystemUtils;

/**
 * Wraps IAccountAPI. Every method chains the same subscribeOn(...).observeOn(...) calls on the result, so new
 * methods should follow that pattern.
 */
public class AccountAPI extends ShouAPI {
    /**
     * Built once per AccountAPI instance and shared by all methods; it keeps no per-request state.
     */
    private final IAccountAPI mAccountAPI;

    public AccountAPI() {
        // create(...) turns the annotated interface into a working client, so a new endpoint has
        // to be declared in IAccountAPI before it can be wrapped here.
        mAccountAPI = getInstance().create(IAccountAPI.class);
    }

    public Observable<User> create(Account account) {
        // Posts the caller's Account to "/account"; loginBySocial posts to the same path and
        // differs only in which Account fields are filled.
        return mAccountAPI.create(account).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends the caller's Account as a PATCH to the same "/account" path that create posts to.
     */
    public Observable<User> update(Account account) {
        return mAccountAPI.update(account).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<User> loginByIdentify(String identity, String password) {
        // Only device, identity and password are set on this new Account; every other field keeps
        // its default.
        Account account = new Account();
        // The device description is built from the application-wide ShouApplication.appContext,
        // not from a context passed by the caller.
        account.device = SystemUtils
                .getDeviceInfo(ShouApplication.appContext);
        account.identity = identity;
        account.password = password;

        // Goes to POST "/sessions", unlike social login, which posts to "/account".
        return mAccountAPI.loginByIdentify(account).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<User> loginBySocial(String auth_token, String auth_type,
            String auth_extra) {
        // The token, type and extra are copied as given; none of them is checked for null or empty
        // here.
        Account account = new Account();
        account.device = SystemUtils
                .getDeviceInfo(ShouApplication.appContext);
        account.auth_token = auth_token;
        account.auth_type = auth_type;
        account.auth_extra = auth_extra;

        // Same POST "/account" request as create; only the filled Account fields differ.
        return mAccountAPI.loginBySocial(account).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<User> check() {
        // GET "/account" with no body; CastAPI.postCastInfo calls the same interface method
        // directly to learn whether the user is live.
        return mAccountAPI.check().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<User> recoverPassword(Email email) {
        // POST "/account/recover"; resetPassword below instead sends a PATCH to
        // "/account/password".
        return mAccountAPI.recoverPassword(email).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<User> resetPassword(ResetPassword resetPassword) {
        return mAccountAPI.resetPassword(resetPassword).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The response is a list of User rather than a single User.
     */
    public Observable<List<User>> followFriends(FollowFriends friends) {
        return mAccountAPI.followFriends(friends).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * POST "/payments" with the caller's PurchaseWrapper, answered with a Payment.
     */
    public Observable<Payment> payment(PurchaseWrapper wrapper) {
        return mAccountAPI.payment(wrapper).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Account> sendEmailVerifyCode(Email email) {
        return mAccountAPI.sendEmailVerifyCode(email).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * PUT "/account/email/confirm" with a Confirmation body, answered with an Account.
     */
    public Observable<Account> bindingEmail(Confirmation confirmation) {
        return mAccountAPI.bindingEmail(confirmation).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * PUT "/account/phone/confirm"; the phone binding carries an AuthToken rather than a
     * Confirmation.
     */
    public Observable<Account> bindingPhone(AuthToken authToken) {
        return mAccountAPI.bindingPhone(authToken).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Account> updateNotificationSettings(NotificationSettings sets) {
        return mAccountAPI.updateNotificationSettings(sets).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Despite the delete in its name, this is a POST to "/notifications" carrying the
     * NotificationAction as its body.
     */
    public Observable<Account> deleteNotificationToken(NotificationAction action) {
        return mAccountAPI.deleteNotificationToken(action).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Verification> sendEmailVerification(Verification verification) {
        return mAccountAPI.sendEmailVerification(verification)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * identity is placed in the URL as the {id} of "/emails/verifications/{id}", and the code is
     * sent as the body.
     */
    public Observable<Verification> emailVerification(String identity,
            VerificationCode code) {
        return mAccountAPI
                .emailVerification(identity, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * POST "/account/verify"; it takes and returns the same Verification type as
     * sendEmailVerification.
     */
    public Observable<Verification> accountVerify(Verification verification) {
        return mAccountAPI.accountVerify(verification).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
