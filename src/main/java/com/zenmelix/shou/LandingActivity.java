/*
 * Shows the sign-in landing screen and runs third-party sign-in through Google, Facebook or
 * Twitter. Each provider's callback ends in signInWithSocial, which sends the token to
 * AccountAPI.loginBySocial, saves the returned User, and then opens either FindFriendsActivity for
 * new accounts or ScreenActivity, finishing this screen. onActivityResult must pass every result
 * to the Facebook callback manager and the Twitter button, and it handles request code 1 for
 * Google. A single ProgressDialog field is shared: showProgress replaces it, and the result,
 * success, error and onStop paths dismiss it.
 */
package com.zenmelix.shou;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.route.user.AccountActivity;
import com.zenmelix.shou.route.user.FindFriendsActivity;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import e.f_2;

import io.vec.util.Logger;
import io.vec.util.ToastUtil;

import java.util.Arrays;

import tv.shou.android.R;

public class LandingActivity extends BaseActivity implements
        GoogleApiClient.OnConnectionFailedListener {
    @Bind(R.id.landing_sign_in_google_plus)
    SignInButton mBtnGooglePlus;
    @Bind(R.id.landing_sign_in_facebook)
    LoginButton mBtnFacebook;
    @Bind(R.id.landing_sign_in_twitter)
    TwitterLoginButton mBtnTwitter;
    @Bind(R.id.account_agree)
    TextView mAgressView;
    CallbackManager mCallbackManager;
    /**
     * Holds only the latest dialog from showProgress; an older one is dismissed before it is
     * replaced.
     */
    private ProgressDialog mProgressDialog;
    private AccountAPI mAccountAPI;
    private UserAPI mUserAPI;
    private static final String TAG = "LandingActivity";

    // Google +
    private GoogleSignInOptions gso;
    /**
     * Stays null unless Play services were available in onCreate, which is why onStop checks it
     * before use.
     */
    private GoogleApiClient mGoogleApiClient;

    // Subscriptions
    private f_2 mSubscription = e.h.d_2.a();

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log(TAG, "Google Plus onConnectionFailed");
    }

    /**
     * Called only from onCreate once Play services report SUCCESS; gso is built first because the
     * client builder takes it together with Auth.j.
     */
    private void initGoogleSignIn() {
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.d)
                .b()
                .a("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .d();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .a(this, this)
                .a(Auth.j, gso)
                .b();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, including a cancel, closes the progress dialog that was opened before the
        // external sign-in screen started.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // Callback from Facebook SDK
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Callback from Twitter SDK
        mBtnTwitter.a(requestCode, resultCode, data);

        // 1 matches the request code passed to startActivityForResult in signInWithGooglePlus;
        // handleGoogleSignInResult also copes with a null result.
        if (requestCode == 1) {
            GoogleSignInResult result = Auth.q.a(data);
            handleGoogleSignInResult(result);
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread can use it; any dialog already held is
     * dismissed before a new non-cancelable one is shown, so the back key can't hide it while a
     * request runs.
     */
    private void showProgress(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                mProgressDialog = new ProgressDialog(LandingActivity.this);
                mProgressDialog.setMessage(getString(resId));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountAPI = new AccountAPI(this);
        mUserAPI = new UserAPI(this);

        // ButterKnife.bind must follow setContentView because the bound views are looked up in the
        // inflated layout, and mAgressView is used right after.
        setContentView(R.layout.activity_landing);
        ButterKnife.bind(this);

        // The four format arguments wrap two parts of the agreement text in anchor tags for the
        // terms and privacy pages; LinkMovementMethod makes those links respond to taps.
        mAgressView.setText(Html.fromHtml(getString(R.string.activity_account_text_agree_term,
                "<a href=https://castio.example/pages/terms>", "</a>",
                "<a href=https://castio.example/pages/privacy>", "</a>")));
        mAgressView.setMovementMethod(LinkMovementMethod.getInstance());

        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The Google button is configured and shown only when Play services report SUCCESS;
        // otherwise initGoogleSignIn never runs and the button keeps its layout visibility.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            initGoogleSignIn();
            mBtnGooglePlus.setColorScheme(SignInButton.COLOR_DARK);
            mBtnGooglePlus.setSize(SignInButton.SIZE_WIDE);
            mBtnGooglePlus.setVisibility(View.VISIBLE);
            mBtnGooglePlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signInWithGooglePlus();
                }
            });
        }

        // Create the callbackManager for Facebook single sign-on.
        mCallbackManager = CallbackManager.Factory.create();
        // Add permissions for Facebook single sign-on.
        mBtnFacebook.setReadPermissions(Arrays.asList("email", "user_friends", "public_profile"));
        // mCallbackManager is created just above, because registerCallback needs it and
        // onActivityResult forwards results to it. A successful login sends only the Facebook
        // access token string, with a null secret.
        mBtnFacebook.registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleFacebookLogin(loginResult);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }

                    public void handleFacebookLogin(LoginResult loginResult) {
                        signInWithSocial(loginResult.getAccessToken().getToken(), "facebook", null);
                    }

                });

        // To register a Twitter callback using setCallback(Callback) method,
        // which will get triggered when a login attempt is completed.
        mBtnTwitter.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // Twitter is the only provider here that passes a non-null secret to
                // signInWithSocial; the session comes from Twitter.e().b(), not from result.
                TwitterSession session = Twitter.e().b();
                TwitterAuthToken authToken = session.d();
                String token = authToken.b;
                String secret = authToken.c;

                signInWithSocial(token, "twitter", secret);
            }

            @Override
            public void failure(TwitterException exception) {
                exception.printStackTrace();
            }
        });

        final View brand = findViewById(R.id.brand);
        // Waits for layout so the default center pivot reflects the view's measured size. Each
        // animator has ten keyframes spread linearly over 2000 ms, so each of the nine segments
        // lasts about 222 ms: the logo shrinks to 0.9, grows to 1.1 and holds while swinging
        // between -3 and 3 degrees, then returns to scale 1 and rotation 0.
        brand.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                AnimatorSet setRotateY = new AnimatorSet();
                setRotateY.setDuration(2000);
                setRotateY.setInterpolator(new LinearInterpolator());

                ObjectAnimator rotateY = ObjectAnimator.ofFloat(brand, "scaleX",
                        1, 0.9f, 0.9f,
                        1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1);

                ObjectAnimator rotateX = ObjectAnimator.ofFloat(brand, "scaleY",
                        1, 0.9f, 0.9f,
                        1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1);

                ObjectAnimator rotate = ObjectAnimator.ofFloat(brand, "rotation",
                        0, -3, -3,
                        3, -3, 3, -3, 3, -3, 0);

                setRotateY.playTogether(rotateY, rotateX, rotate);
                setRotateY.start();
            }
        });
    }

    /**
     * Shows the progress dialog before launching the Google screen; request code 1 ties the result
     * back to onActivityResult.
     */
    private void signInWithGooglePlus() {
        showProgress(R.string.activity_landing_google_plus_sign_in_progress);
        Intent signInIntent = Auth.q.a(mGoogleApiClient);
        startActivityForResult(signInIntent, 1);
    }

    /**
     * For a non-null result whose c() is true, account.b() is used as the token only if it is
     * non-empty, and an empty value ends silently; a null or false result shows the Google failure
     * toast.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result != null && result.c()) {
            GoogleSignInAccount account = result.a();
            if (!TextUtils.isEmpty(account.b())) {
                signInWithSocial(account.b(), "google", null);
            }
        } else {
            ToastUtil.show(this, 0, getString(R.string.activity_account_toast_failed_to_sign_in_with_google_plus), 1);
        }
    }

    /**
     * The view binder registers this as a click handler; it logs an analytics event before opening
     * the sign-up screen.
     */
    @OnClick(R.id.landing_sign_up)
    public void signUp(View v) {
        ShouApplication.trackEvent(this, "User status", "Signup", "SIGN_UP");
        AccountActivity.startSignUp(this);
    }

    @OnClick(R.id.landing_sign_in)
    public void signin(View v) {
        ShouApplication.trackEvent(this, "User status", "Sigin with", "Castio");
        AccountActivity.startSignIn(this);
    }

    /**
     * social selects the analytics label, the progress message and, on failure, the toast. A value
     * other than twitter, facebook or google still calls loginBySocial but shows no dialog and no
     * toast. It is final because both callbacks capture it.
     */
    private void signInWithSocial(String accessToken, final String social, String secret) {
        if (TextUtils.equals(social, "twitter")) {
            ShouApplication.trackEvent(this, "User status", "Sigin with", "Twitter");
            showProgress(R.string.activity_landing_twitter_sign_in_progress);
        } else if (TextUtils.equals(social, "facebook")) {
            ShouApplication.trackEvent(this, "User status", "Sigin with", "Facebook");
            showProgress(R.string.activity_landing_facebook_sign_in_progress);
        } else if (TextUtils.equals(social, "google")) {
            ShouApplication.trackEvent(this, "User status", "Sigin with", "Google+");
            showProgress(R.string.activity_landing_google_plus_sign_in_progress);
        }

        // The returned subscription is kept so onDestroy can call b() on it; each sign-in replaces
        // the previous one.
        mSubscription = e.a.a.a_2.a(this, mAccountAPI.loginBySocial(accessToken, social, secret))
                .a(new e.c.b_2<User>() {
                    @Override
                    public void call(User user) {
                        mUserAPI.saveAccount(user);
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        onLoginSucceeded(user, social);
                    }
                }, new e.c.b_2<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        Logger.log(TAG, error);

                        // The Facebook session is logged out on every failure, whichever provider
                        // was used.
                        logOutFacebook();
                        if (TextUtils.equals(social, "twitter")) {
                            ToastUtil.show(LandingActivity.this, 0, getString(R.string.activity_account_toast_failed_to_sign_in_with_twitter), 1);
                        } else if (TextUtils.equals(social, "facebook")) {
                            ToastUtil.show(LandingActivity.this, 0, getString(R.string.activity_account_toast_failed_to_sign_in_with_facebook), 1);
                        } else if (TextUtils.equals(social, "google")) {
                            ToastUtil.show(LandingActivity.this, 0, getString(R.string.activity_account_toast_failed_to_sign_in_with_google_plus), 1);
                        }

                        if (!isFinishing() && mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.a((Context) this).a(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.a((Context) this).c(this);
        // g() is reached only on a client that was built and for which i() returns true.
        if (mGoogleApiClient != null && mGoogleApiClient.i()) {
            mGoogleApiClient.g();
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to this screen, including a return from AccountActivity; when
        // hasToken reports a stored token, the landing screen finishes.
        UserAPI userAPI = new UserAPI(this);
        if (userAPI.hasToken()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSubscription != null) {
            mSubscription.b();
        }
    }

    /**
     * New accounts (is_new) go to FindFriendsActivity with the provider name, and existing ones go
     * to ScreenActivity; this screen finishes either way, so back doesn't return to it.
     */
    private void onLoginSucceeded(User user, String social) {
        if (user.is_new) {
            FindFriendsActivity.start(this, social);
        } else {
            ScreenActivity.start(this);
        }

        finish();
    }

    /**
     * Replaces the caller with the landing screen: an Activity context is finished after the
     * start, and isRequiredLoggedIn adds a sign-in-required toast. For example, start(this, true)
     * from a screen that needs an account opens the landing screen, closes the caller and shows
     * the toast.
     */
    public static void start(Context context, boolean isRequiredLoggedIn) {
        Intent intent = new Intent(context, LandingActivity.class);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        if (isRequiredLoggedIn) {
            ToastUtil.show(context, 0, context.getString(R.string.activity_account_toast_sign_in_required), 1);
        }
    }

    /**
     * Static so it can be called without an instance; the error path of signInWithSocial calls it
     * after every failed login.
     */
    public static void logOutFacebook() {
        LoginManager.getInstance().logOut();
    }

}
