package tv.shou.android.api;

import f.c.a_2;
import f.c.n;
import f.c.o;
import f.c.p;
import f.c.s;

import io.a.f_2;

import java.util.List;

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

/**
 * Account APIs
 */
public interface IAccountAPI {

    /**
     * create and loginBySocial share this annotation and path. Which Account fields are filled
     * decides the request.
     */
    @o(a = "/account")
    f_2<User> create(@a_2 Account account);

    @n(a = "/account")
    f_2<User> update(@a_2 Account account);

    @o(a = "/sessions")
    f_2<User> loginByIdentify(@a_2 Account account);

    @o(a = "/account")
    f_2<User> loginBySocial(@a_2 Account account);

    /**
     * Takes no body or parameters. It is also used by CastAPI to read is_live and cast.
     */
    @f.c.f_2(a = "/account")
    f_2<User> check();

    @o(a = "/account/recover")
    f_2<User> recoverPassword(@a_2 Email email);

    @n(a = "/account/password")
    f_2<User> resetPassword(@a_2 ResetPassword resetPassword);

    @o(a = "/account/follow_friends")
    f_2<List<User>> followFriends(@a_2 FollowFriends payload);

    @o(a = "/payments")
    f_2<Payment> payment(@a_2 PurchaseWrapper model);

    /**
     * Uses p, while the similar "/account/recover" call uses o.
     */
    @p(a = "/account/email")
    f_2<Account> sendEmailVerifyCode(@a_2 Email email);

    @p(a = "/account/email/confirm")
    f_2<Account> bindingEmail(
            @a_2 Confirmation confirmation);

    @p(a = "/account/phone/confirm")
    f_2<Account> bindingPhone(@a_2 AuthToken authToken);

    @o(a = "/account/settings")
    f_2<Account> updateNotificationSettings(
            @a_2 NotificationSettings settings);

    /**
     * Path is "/notifications" and the body is NotificationAction.
     */
    @o(a = "/notifications")
    f_2<Account> deleteNotificationToken(
            @a_2 NotificationAction action);

    @o(a = "/emails/verifications")
    f_2<Verification> sendEmailVerification(
            @a_2 Verification verification);

    /**
     * The {id} segment takes the identity string, not a numeric id.
     */
    @o(a = "/emails/verifications/{id}")
    f_2<Verification> emailVerification(
            @s(a = "id") String identity,
            @a_2 VerificationCode code);

    @o(a = "/account/verify")
    f_2<Verification> accountVerify(
            @a_2 Verification verification);
}
