package tv.shou.android.api;

import io.a.f_2;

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
 * Wraps IAccountAPI. Every method chains the same b(...).a(...) calls on the result, so new
 * methods should follow that pattern.
 */
public class AccountAPI extends ShouAPI {
    private final IAccountAPI mAccountAPI;

    public AccountAPI() {
        mAccountAPI = getInstance().a(IAccountAPI.class);
    }

    public f_2<User> create(Account account) {
        return mAccountAPI.create(account).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<User> update(Account account) {
        return mAccountAPI.update(account).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    /**
     * Builds the request body here, so callers pass only credentials. Device info is read from the
     * static ShouApplication.appContext, which must already be set.
     */
    public f_2<User> loginByIdentify(String identity, String password) {
        Account account = new Account();
        account.device = SystemUtils
                .getDeviceInfo(ShouApplication.appContext);
        account.identity = identity;
        account.password = password;

        return mAccountAPI.loginByIdentify(account).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    /**
     * Goes to the same "/account" path and annotation as create. Only the filled Account fields
     * (auth_token, auth_type, auth_extra and device) tell them apart.
     */
    public f_2<User> loginBySocial(String auth_token, String auth_type,
            String auth_extra) {
        Account account = new Account();
        account.device = SystemUtils
                .getDeviceInfo(ShouApplication.appContext);
        account.auth_token = auth_token;
        account.auth_type = auth_type;
        account.auth_extra = auth_extra;

        return mAccountAPI.loginBySocial(account).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    /**
     * No body is sent. CastAPI.postCastInfo calls the same IAccountAPI.check directly to read the
     * live state.
     */
    public f_2<User> check() {
        return mAccountAPI.check().b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<User> recoverPassword(Email email) {
        return mAccountAPI.recoverPassword(email).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<User> resetPassword(ResetPassword resetPassword) {
        return mAccountAPI.resetPassword(resetPassword).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<List<User>> followFriends(FollowFriends friends) {
        return mAccountAPI.followFriends(friends).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<Payment> payment(PurchaseWrapper wrapper) {
        return mAccountAPI.payment(wrapper).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<Account> sendEmailVerifyCode(Email email) {
        return mAccountAPI.sendEmailVerifyCode(email).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<Account> bindingEmail(Confirmation confirmation) {
        return mAccountAPI.bindingEmail(confirmation).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<Account> bindingPhone(AuthToken authToken) {
        return mAccountAPI.bindingPhone(authToken).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<Account> updateNotificationSettings(NotificationSettings sets) {
        return mAccountAPI.updateNotificationSettings(sets).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<Account> deleteNotificationToken(NotificationAction action) {
        return mAccountAPI.deleteNotificationToken(action).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<Verification> sendEmailVerification(Verification verification) {
        return mAccountAPI.sendEmailVerification(verification)
                .b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    /**
     * identity fills the {id} path segment and code is the body. Passing null for identity leaves
     * the path incomplete.
     */
    public f_2<Verification> emailVerification(String identity,
            VerificationCode code) {
        return mAccountAPI
                .emailVerification(identity, code)
                .b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<Verification> accountVerify(Verification verification) {
        return mAccountAPI.accountVerify(verification).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }
}
