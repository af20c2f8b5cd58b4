/*
 * Shows the sign-in landing screen and turns a login through Facebook, Twitter, VK, Google or
 * phone-number Account Kit into a server session. A button click reaches handleButtonClick, which
 * starts the matching SDK flow. Its result comes back through onActivityResult or an SDK callback,
 * and each successful path ends in loginWithSocial, which sends the provider token to the account
 * API. Success saves the user and opens the home or sign-up screen; failure logs out of every
 * social SDK and shows a toast for that provider. The shared progressDialog is replaced at each
 * progress step and dismissed when a result arrives, on stop, or when the request ends.
 */
package tv.shou.android.ui.login;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import es.dmoral.toasty.Toasty;

import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.util.Logger;
import tv.shou.android.util.SafeLinkMovementMethod;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.ui.account.ActionBarUIManager;
import tv.shou.android.ui.home.ScreenActivity;
import tv.shou.android.widget.LandingButton;

public class LandingActivity extends ToolbarActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Permissions requested from VK when the VK button starts VKSdk.login.
     */
    private static final String[] vkScopes = {"friends"};

    @BindView(R.id.landing_sign_in_vk)
    LandingButton mBtnVk;
    @BindView(R.id.landing_sign_in_facebook)
    LandingButton mBtnFacebook;
    @BindView(R.id.landing_sign_in_twitter)
    LandingButton mBtnTwitter;
    @BindView(R.id.landing_sign_in_phone)
    LandingButton mBtnPhone;

    @BindView(R.id.account_agree)
    TextView mAgressView;

    /**
     * Set once in onCreate from the default locale and used to decide which provider buttons are
     * shown.
     */
    private boolean isRussian = false;

    private GoogleSignInOptions googleSignInOptions;
    private GoogleApiClient googleApiClient;

    /**
     * Created in onCreate and fed every non-phone activity result, so Facebook login results reach
     * the callback registered on the hidden LoginButton.
     */
    CallbackManager callbackManager ;
    /**
     * Never placed in the layout; the visible Twitter button triggers it through performClick, and
     * it must also receive activity results to finish the login.
     */
    TwitterLoginButton twitterButton;

    /**
     * A single dialog shared by all sign-in flows; showProgress replaces it, so at most one is
     * referenced at a time.
     */
    private ProgressDialog progressDialog;

    private AccountAPI accountApi;
    private UserAPI userApi;



    /**
     * Receives VK results that onActivityResult passes through VKSdk; only a successful token
     * leads to a server login.
     */
    private VKCallback<VKAccessToken> vkCallback = new VKCallback<VKAccessToken>() {
        @Override
        public void onResult(VKAccessToken res) {
            // VK needs no secret, so null is passed.
            loginWithSocial(res.accessToken, "vk",null);
        }

        // A failed or refused VK authorization is ignored, and the user stays on this screen.
        @Override
        public void onError(VKError error) {
            // User didn't pass Authorization
        }
    };

    /**
     * Called because this activity is registered as the failure listener in initGoogleSignIn; it
     * only logs.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.info("LandingActivity", "Google Plus onConnectionFailed");
    }

    /**
     * Builds the Google client only when onCreate finds Play services available, so
     * googleApiClient stays null otherwise.
     */
    private void initGoogleSignIn() {

        // The ID token requested here is what handleGoogleSignIn sends to the server, so dropping
        // requestIdToken would leave every Google login without a token.
        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID")
                .build()
        ;
        // enableAutoManage ties the client's connection to this activity's lifecycle and reports
        // connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions).build();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result means the external sign-in screen has closed, so the progress shown before
        // leaving is removed; loginWithSocial shows a new one if a token follows.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // 13 is the request code used by startPhoneLogin; Account Kit results skip the social SDKs
        // entirely.
        if(requestCode == 13)
        {
            handleAccountKitResult(requestCode,resultCode,intent);
        }
        else
        {
            // Every other result is offered to the Facebook, Twitter and VK SDKs in turn; these
            // objects are created in onCreate, which must already have run.
            callbackManager.onActivityResult(requestCode, resultCode, intent);

            twitterButton.onActivityResult(requestCode, resultCode, intent);

            VKSdk.onActivityResult(requestCode, resultCode, intent, vkCallback);

            // 1 is the request code used by startGoogleSignIn, so the Google result is parsed here
            // after the SDKs above have also seen it.
            if (requestCode == 1)
            {
                handleGoogleSignIn(Auth.GoogleSignInApi.getSignInResultFromIntent(intent));
            }
        }
    }

    /**
     * Can be called from SDK or network callbacks, so the dialog work is posted to the UI thread.
     */
    private void showProgress(final int messageResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the previous dialog before creating a new one so that two progress
                // dialogs are never stacked.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(LandingActivity.this);
                progressDialog.setMessage(getString(messageResId));
                // Not cancelable, so the user cannot back out while a login request is pending.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // On Lollipop and later, the layout extends under the status bar. Color 0 is fully
        // transparent, so the content shows through. Older versions only get a translucent status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        super.onCreate(savedInstanceState);

        accountApi = new AccountAPI();
        userApi = new UserAPI();

        setContentView(R.layout.activity_landing_normal);



        ButterKnife.bind(this);

        // For example, a "ru" default locale turns on the VK button and changes which other
        // buttons are hidden below.
        isRussian = TextUtils.equals(Locale.getDefault().getLanguage(), "ru");

        // The VK button is only set up and made visible for Russian; otherwise it keeps its layout
        // state and has no click listener.
        if (isRussian) {
            mBtnVk.setVisibility(View.VISIBLE);
            mBtnVk.setBackgroundResource(R.drawable.bg_landing_vk);
            mBtnVk.setTitle(R.string.activity_landing_vk);
            mBtnVk.setIcon(R.drawable.ic_landing_vk);
            mBtnVk.setOnClickListener(this);
        }

        mBtnFacebook.setBackgroundResource(R.drawable.bg_landing_facebook);
        mBtnFacebook.setTitle(R.string.activity_landing_facebook);
        mBtnFacebook.setIcon(R.drawable.ic_landing_facebook);

        mBtnTwitter.setBackgroundResource(R.drawable.bg_landing_twitter);
        mBtnTwitter.setTitle(R.string.activity_landing_twitter);
        mBtnTwitter.setIcon(R.drawable.ic_landing_twitter);

        mBtnPhone.setBackgroundResource(R.drawable.bg_landing_email);
        mBtnPhone.setTitle(R.string.activity_landing_phone);
        mBtnPhone.setIcon(R.drawable.ic_landing_phone);

        mBtnFacebook.setOnClickListener(this);
        mBtnTwitter.setOnClickListener(this);
        mBtnPhone.setOnClickListener(this);

        // Drives the Facebook SDK login without being shown; the visible Facebook button forwards
        // clicks to it through performClick in handleButtonClick.
        loginButtonRef = new WeakReference<LoginButton>(new LoginButton(this));

        twitterButton = new TwitterLoginButton(this);

        // The agreement string takes the opening and closing link tags as format arguments, and
        // Html.fromHtml turns them into clickable spans.
        mAgressView.setText(Html.fromHtml(getString(R.string.activity_account_text_agree_term, "<a href=https://portal.example/pages/terms>", "</a>", "<a href=https://portal.example/pages/privacy>", "</a>")));
        mAgressView.setMovementMethod(SafeLinkMovementMethod.getInstance(getApplicationContext()));

        // Google sign-in is set up only when Play services report SUCCESS; the bottom sheet offers
        // Google under the same check, so startGoogleSignIn is not reached with a null client from
        // there.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            initGoogleSignIn();
        }

        // On a Russian tablet only Twitter is hidden. On a Russian phone both Facebook and Twitter
        // are hidden, leaving VK and phone. On a non-Russian phone only Twitter is hidden. A
        // non-Russian tablet hides nothing here. The hidden providers are the ones
        // LandingBottomFragment lists.
        if (SystemUtils.isTablet(this) && isRussian) {
            mBtnTwitter.setVisibility(View.GONE);
        } else if (!SystemUtils.isTablet(this) && isRussian) {
            mBtnFacebook.setVisibility(View.GONE);
            mBtnTwitter.setVisibility(View.GONE);
        } else if (!SystemUtils.isTablet(this) && !isRussian) {
            mBtnTwitter.setVisibility(View.GONE);
        }


        // The callback manager must exist before registerCallback below, and onActivityResult
        // forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        // These read permissions are requested when the hidden Facebook button starts the login.
        loginButtonRef.get().setReadPermissions(Arrays.asList("email", "user_friends", "public_profile"));
        // Cancel and error are ignored, so a failed Facebook login simply leaves the screen as it
        // was.
        loginButtonRef.get().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookResult(loginResult);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }


            private void handleFacebookResult(LoginResult loginResult) {
                LandingActivity.this.loginWithSocial(loginResult.getAccessToken().getToken(), "facebook", null);
            }
        });

        twitterButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // Twitter is the only provider that sends both a token and a secret to the server.
                final TwitterAuthToken token = result.data.getAuthToken();
                String twitterToken = token.token;
                String twitterTokenSecret = token.secret;
                LandingActivity.this.loginWithSocial(twitterToken, "twitter", twitterTokenSecret);
            }

            @Override
            public void failure(TwitterException exception) {
                exception.printStackTrace();
            }
        });




        final View brandView = findViewById(R.id.brand);

        // Starts the brand animation once the layout has been measured, so the scale and rotation
        // apply to a view of known size.
        brandView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                AnimatorSet budgetDialogSet = new AnimatorSet();
                // With a linear interpolator the ten keyframes are spread evenly over 2000 ms,
                // about 222 ms per step (2000 / 9).
                budgetDialogSet.setDuration(2000);
                budgetDialogSet.setInterpolator(new LinearInterpolator());
                // The scale dips to 0.9, grows to 1.1 and returns to 1.0. The rotation rocks
                // between -3 and 3 degrees and ends at 0, so the view settles back to its original
                // pose.
                budgetDialogSet.playTogether(ObjectAnimator.ofFloat(brandView, "scaleX", new float[]{1.0f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f}),
                        ObjectAnimator.ofFloat(brandView, "scaleY", new float[]{1.0f, 0.9f, 0.9f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.1f, 1.0f}),
                        ObjectAnimator.ofFloat(brandView, "rotation", new float[]{0f,-3, -3, 3, -3, 3, -3, 3, -3, 0f})
                );
                budgetDialogSet.start();
            }
        });
    }

    /**
     * Reached only from the bottom sheet's Google option, through android.R.id.button1 in
     * handleButtonClick.
     */
    private void startGoogleSignIn() {
        showProgress(R.string.activity_landing_google_plus_sign_in_progress);
        final Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 1 is what onActivityResult checks to route this result to
        // handleGoogleSignIn.
        startActivityForResult(signInIntent, 1);

    }

    /**
     * A failed or null result shows an error toast. A success with an empty ID token neither logs
     * in nor shows a toast.
     */
    private void handleGoogleSignIn(GoogleSignInResult result) {
        if (result != null && result.isSuccess()) {
            final GoogleSignInAccount account = result.getSignInAccount();
            String token = account.getIdToken();
            if (!TextUtils.isEmpty(token)) {
                loginWithSocial(token, "google", null);
            }
        } else {
            Toasty.error(this, getString(R.string.activity_account_toast_failed_to_sign_in_with_google_plus)).show();
        }
    }

    @OnClick(R.id.landing_more)
    public void signUp(View v) {
        LandingBottomFragment.newInstance().show(getSupportFragmentManager(), "landing");
    }

    /**
     * The provider string selects both the progress message and the error toast, and it is sent to
     * the server. Only "twitter" passes a non-null secret.
     */
    private void loginWithSocial(String token, final String provider, String secret) {
        if (TextUtils.equals(provider, "twitter")) {
            showProgress(R.string.activity_landing_twitter_sign_in_progress);
        } else if (TextUtils.equals(provider, "facebook")) {
            showProgress(R.string.activity_landing_facebook_sign_in_progress);
        } else if (TextUtils.equals(provider, "google")) {
            showProgress(R.string.activity_landing_google_plus_sign_in_progress);
        } else if (TextUtils.equals(provider, "vk")) {
            showProgress(R.string.activity_landing_vk_sign_in_progress);
        } else if(TextUtils.equals(provider, "facebook_account_kit")) {
            showProgress(R.string.activity_landing_phone);
        }

        // Composed with the base activity's bindToLifecycle(), then subscribed with one consumer
        // for the user and one for errors.
        accountApi.loginBySocial(token, provider, secret).compose(bindToLifecycle()).subscribe(new Consumer<User>() {
            @Override
            public void accept(User user) throws Exception {
                // The account is stored before navigating, so onResume and later screens can find
                // the saved token.
                userApi.saveAccount(user);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                onLoginSuccess(user, provider);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Logger.errorWithThrowable("LandingActivity", e);
                // On any server failure, all social SDK sessions are cleared, so the next attempt
                // starts a fresh provider login.
                LandingActivity.logOutAllSocial();
                if (TextUtils.equals(provider, "twitter")) {
                    Toasty.error(LandingActivity.this, getString(R.string.activity_account_toast_failed_to_sign_in_with_twitter)).show();
                } else if (TextUtils.equals(provider, "facebook")) {
                    Toasty.error(LandingActivity.this, getString(R.string.activity_account_toast_failed_to_sign_in_with_facebook)).show();
                } else if (TextUtils.equals(provider, "google")) {
                    Toasty.error(LandingActivity.this, getString(R.string.activity_account_toast_failed_to_sign_in_with_google_plus)).show();
                } else if (TextUtils.equals(provider, "vk")) {
                    Toasty.error(LandingActivity.this, getString(R.string.activity_account_toast_failed_to_sign_in_with_vk)).show();
                } else if(TextUtils.equals(provider, "facebook_account_kit")) {
                    Toasty.error(LandingActivity.this, getString(R.string.activity_account_toast_failed_to_sign_in_with_phone)).show();
                }
                // The dialog is only dismissed while the activity is still active.
                if(!isFinishing()) {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                }
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Google sign-in may never have been set up, so the client is null-checked.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Clearing the weak reference makes later get() calls return null, so handleButtonClick
        // skips a Facebook click after this point.
        if (loginButtonRef != null) {
            loginButtonRef.clear();
        }


    }


    @Override
    public void onResume() {
        super.onResume();
        UserAPI userApi = new UserAPI();
        // A fresh UserAPI checks for a stored token; if a login already exists, for example after
        // onLoginSuccess saved one, this screen closes.
        if (userApi.hasToken()) {
           finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Chooses the next screen from whether the server reports a new account, then always finishes
     * this activity.
     */
    private void onLoginSuccess(User user, String loginFrom) {

        // A new user starts the registration service and logs a "sign_up" event with loginFrom as
        // the provider.
        if (user.is_new) {
            //new user, start registration service
            ShouApplication.startRegistrationService(this);

            // New phone-number users go to profile editing; new users from every other provider go
            // straight to the home screen.
            if(TextUtils.equals(loginFrom, "facebook_account_kit"))
            {
                AccountActivity.openSignUpEdit(this);
            }
            else
            {
                ScreenActivity.start(this);
            }
            ShouApplication.logEventWithParams(this, "sign_up", new String[]{"status", "success"}, new String[]{"success", loginFrom});
        } else {
            ScreenActivity.start(this);

        }
        finish();
    }


    /**
     * With shouldClean, the stored account is cleared and CLEAR_TASK, together with NEW_TASK,
     * removes the existing task, so this screen becomes the only one. NEW_TASK lets a non-activity
     * context start it.
     */
    public static void launch(Context context, boolean showToast, boolean shouldClean) {
        Intent intent = new Intent(context, LandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (shouldClean) {
            UserAPI userApi = new UserAPI();
            userApi.clearAccount();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        context.startActivity(intent);

        // The "sign in required" toast is shown right after the activity is started, using the
        // caller's context.
        if (showToast) {
            Toasty.error(context, context.getString(R.string.activity_account_toast_sign_in_required)).show();
        }
    }

    public static void launch(Context context, boolean showToast) {
        launch(context, showToast, false);
    }


    /**
     * Clears the Facebook, VK and Twitter SDK sessions; the error path of loginWithSocial calls it
     * after a failed server login.
     */
    public static void logOutAllSocial() {
        LoginManager.getInstance().logOut();
        VKSdk.logout();

        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }


    @Override
    public void onClick(View view) {
        handleButtonClick(view.getId());
    }

    /**
     * Public so that LandingBottomFragment can start a provider by passing the same ids the
     * landing buttons use. android.R.id.button1 stands for Google, which has no button on this
     * screen.
     */
    public void handleButtonClick(int id) {
        switch (id) {
            case android.R.id.button1:
                startGoogleSignIn();
                break;
            case R.id.landing_sign_in_facebook:
                // get() returns null once onStop has cleared the reference or the button has been
                // collected; in that case the click is skipped.
                LoginButton loginButton = loginButtonRef.get();
                if (loginButton != null) {
                    loginButton.performClick();
                }
                break;
            case R.id.landing_sign_in_twitter:
                twitterButton.performClick();
                break;
            case R.id.landing_sign_in_vk:
                VKSdk.login(this, vkScopes);
                break;
            case R.id.landing_sign_in_phone:
                startPhoneLogin();
                break;


        }
    }

    /**
     * Weak reference to the hidden Facebook LoginButton created in onCreate; the activity holds no
     * strong reference to it.
     */
    WeakReference<LoginButton> loginButtonRef;

    /**
     * Starts the Account Kit phone login, asking for an access token rather than an authorization
     * code, because handleAccountKitResult sends that token to the server.
     */
    private void startPhoneLogin()
    {
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.TOKEN);
        configurationBuilder.setTitleType(AccountKitActivity.TitleType.APP_NAME);
        // Reading phone state and receiving SMS let Account Kit prefill the number and pick up the
        // confirmation code.
        configurationBuilder.setReadPhoneStateEnabled(true);
        configurationBuilder.setReceiveSMS(true);
        configurationBuilder.setAdvancedUIManager(new ActionBarUIManager(null,null,LoginType.PHONE,null,-1,R.string.activity_landing_btn_sign_in));



        intent.putExtra(
                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                configurationBuilder.build());
        // Request code 13 routes the result to handleAccountKitResult in onActivityResult.
        startActivityForResult(intent, 13);
    }


    /**
     * A null intent, or a login the user cancelled, ends here without a message. An error or a
     * missing token shows a toast.
     */
    private void handleAccountKitResult(int requestCode, int resultCode, Intent intent)
    {
        if(intent !=null) {
            final AccountKitLoginResult loginResult = (AccountKitLoginResult) intent.getParcelableExtra("account_kit_log_in_result");
            // A result that carries an error stops here before the cancelled flag is read.
            if (loginResult.getError() != null) {
                Toasty.error(this, getString(R.string.toast_fragment_dialog_shoucash_account_kit_verify_error)).show();
                return;
            }
            final boolean cancelled = loginResult.wasCancelled();

            // Only a completed login with a token goes on to loginWithSocial as
            // "facebook_account_kit".
            if (!cancelled) {
                final AccessToken accessToken = loginResult.getAccessToken();
                if (accessToken != null) {
                    loginWithSocial(accessToken.getToken(), "facebook_account_kit", null);

                } else {
                    Toasty.error(this, getString(R.string.toast_fragment_dialog_shoucash_account_kit_verify_unknown_error)).show();
                    return;
                }

            }
        }
    }


}
