/*
 * Turns an incoming link Uri into a launch of the matching screen, then finishes without showing
 * anything. A static UriMatcher maps host and path patterns to four page types. dispatchUri sends
 * each type to the home, profile, video or moment screen, and checks raw path segments for links
 * no pattern matched. When the optional "from" extra is non-empty, home-page links start nothing
 * and the activity just closes.
 */
package tv.shou.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.ui.home.ScreenActivity;
import tv.shou.android.ui.moment.MomentActivity;
import tv.shou.android.ui.profile.ProfileActivity;

public class UrlInterpreterActivity extends ToolbarActivity {

    /**
     * Codes returned by uriMatcher.match. An unmatched Uri gives NO_MATCH (-1) and falls to the
     * default branch.
     */
    private static final int TYPE_HOME_PAGE = 100;
    private static final int TYPE_PROFILE_PAGE = 200;
    private static final int TYPE_VOD_PAGE = 300;
    private static final int TYPE_MOMENT = 400;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Page types are registered for several hosts: a full host and its intent variant,
        // single-letter short hosts and an empty host. A "*" matches exactly one path segment, and
        // an empty path matches the bare host.
        uriMatcher.addURI("intent.streamapp.example", "", TYPE_HOME_PAGE);
        uriMatcher.addURI("intent.streamapp.example", "*", TYPE_PROFILE_PAGE);
        uriMatcher.addURI("intent.streamapp.example", "v/*", TYPE_VOD_PAGE);
        uriMatcher.addURI("", "", TYPE_HOME_PAGE);
        uriMatcher.addURI("u", "*", TYPE_PROFILE_PAGE);
        uriMatcher.addURI("v", "*", TYPE_VOD_PAGE);
        uriMatcher.addURI("streamapp.example", "", TYPE_HOME_PAGE);
        uriMatcher.addURI("streamapp.example", "v/*", TYPE_VOD_PAGE);
        uriMatcher.addURI("streamapp.example", "*", TYPE_PROFILE_PAGE);
        uriMatcher.addURI("m", "*", TYPE_MOMENT);
    }

    private String sourceExtra;

    /**
     * Lets in-app code send a Uri through the same dispatch, tagging it with its source in the
     * "from" extra.
     */
    public static void start(Context context, Uri uri, String fromSource) {
        Intent intent = new Intent(context, UrlInterpreterActivity.class);
        intent.setData(uri);
        intent.putExtra("from", fromSource);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        sourceExtra = intent.getStringExtra("from");
        // With no Uri there is nothing to route, so the activity closes at once.
        if (uri == null) {
            finish();
        } else {
            dispatchUri(uri);
        }
    }

    private void dispatchUri(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        switch (uriMatcher.match(uri)) {
            case TYPE_HOME_PAGE:
                if (TextUtils.isEmpty(sourceExtra)) {
                    ScreenActivity.start(this);
                }
                break;
            case TYPE_PROFILE_PAGE:
                // The single path segment is the profile identifier passed on. For example, path
                // "/someuser" gives "someuser".
                ProfileActivity.start(this, pathSegments.get(0));
                break;
            case TYPE_VOD_PAGE:
                String videoToken;
                // With two segments, path "v/abc" gives token "abc". Otherwise the
                // first segment is used, as in the short form with host "v" and path "abc".
                if (pathSegments.size() == 2) {
                    videoToken = pathSegments.get(1);
                } else {
                    videoToken = pathSegments.get(0);
                }
                // Video links open the profile screen with a null first argument, the token and a
                // fixed action string.
                ProfileActivity.startWithToken(this, null, videoToken, "com.ox7.shou.action.video.vod");
                break;
            case TYPE_MOMENT:
                MomentActivity.startWithUrl(this, pathSegments.get(0));
                break;

            default:
                // For links that matched no pattern, a two-segment path starting with "v" still
                // opens the video, but with a null action instead of the string used in the
                // matched case.
                if (pathSegments.size() == 2 && TextUtils.equals("v", pathSegments.get(0))) {
                    ProfileActivity.startWithToken(this, null, pathSegments.get(1), null);
                } else if (pathSegments.size() == 3 && TextUtils.equals("/account/password/edit", uri.getPath())) {
                    AccountActivity.openResetPassword(this, uri.getQueryParameter("reset_password_token"));
                } else if ((TextUtils.equals("/", uri.getPath()) || TextUtils.isEmpty(uri.getPath())) && TextUtils.isEmpty(sourceExtra)) {
                    ScreenActivity.start(this);
                }
                break;
        }

        // Runs after every branch, so this activity never stays on screen and only forwards.
        finish();
    }

}
