/*
 * Declares the account HTTP endpoints as Retrofit methods; each annotation fixes the HTTP verb and
 * a path that starts with "/", and Retrofit resolves such a path from the host root of the base
 * URL. @Body parameters are serialized by the converter configured on the instance that creates
 * the interface. Every method returns an Observable of the parsed response model. AccountAPI and
 * CastAPI get implementations through create(IAccountAPI.class).
 */
package tv.shou.android.api;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import io.reactivex.Observable;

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
     * create and loginBySocial share this verb and path, so the server receives the same kind of
     * request and only the Account fields differ.
     */
    @POST("/account")
    Observable<User> create(@Body Account account);

    @PATCH("/account")
    Observable<User> update(@Body Account account);

    /**
     * Identity login is the only account call under "/sessions".
     */
    @POST("/sessions")
    Observable<User> loginByIdentify(@Body Account account);

    @POST("/account")
    Observable<User> loginBySocial(@Body Account account);

    /**
     * GET with no body or parameters; it answers with the current User.
     */
    @GET("/account")
    Observable<User> check();

    @POST("/account/recover")
    Observable<User> recoverPassword(@Body Email email);

    /**
     * PATCH, while most other account writes use POST or PUT.
     */
    @PATCH("/account/password")
    Observable<User> resetPassword(@Body ResetPassword resetPassword);

    @POST("/account/follow_friends")
    Observable<List<User>> followFriends(@Body FollowFriends payload);

    @POST("/payments")
    Observable<Payment> payment(@Body PurchaseWrapper model);

    /**
     * Uses PUT, while the similar "/account/recover" call uses POST.
     */
    @PUT("/account/email")
    Observable<Account> sendEmailVerifyCode(@Body Email email);

    @PUT("/account/email/confirm")
    Observable<Account> bindingEmail(
            @Body Confirmation confirmation);

    /**
     * Phone confirmation takes an AuthToken body, while email confirmation takes a Confirmation.
     */
    @PUT("/account/phone/confirm")
    Observable<Account> bindingPhone(@Body AuthToken authToken);

    @POST("/account/settings")
    Observable<Account> updateNotificationSettings(
            @Body NotificationSettings settings);

    /**
     * POST to "/notifications" with a NotificationAction body.
     */
    @POST("/notifications")
    Observable<Account> deleteNotificationToken(
            @Body NotificationAction action);

    @POST("/emails/verifications")
    Observable<Verification> sendEmailVerification(
            @Body Verification verification);

    /**
     * The identity argument fills {id}; the VerificationCode travels in the body.
     */
    @POST("/emails/verifications/{id}")
    Observable<Verification> emailVerification(
            @Path("id") String identity,
            @Body VerificationCode code);

    @POST("/account/verify")
    Observable<Verification> accountVerify(
            @Body Verification verification);
}
