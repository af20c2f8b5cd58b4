/*
 * Turns an incoming link into a screen of the app and then finishes itself. onCreate finishes at
 * once when the intent carries no data; otherwise handleUri matches the URI against the static
 * UriMatcher. When no pattern matches, handleUri falls back to checking the path segments by hand.
 * Every path through handleUri ends in finish().
 */
package com.zenmelix.shou;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.route.user.AccountActivity;
import com.zenmelix.shou.route.user.ProfileActivity;

import java.util.List;

public class UrlInterpreterActivity extends BaseActivity {
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Code 100 opens the main screen, 200 treats the single path segment as a profile id, and
        // 300 treats the last segment as a video token. Under the "u" and "v" authorities, that
        // value is the only path segment.
        uriMatcher.addURI("intent.screencast.example", "",  100);
        uriMatcher.addURI("intent.screencast.example", "*",  200);
        uriMatcher.addURI("intent.screencast.example", "v/*",  300);

        uriMatcher.addURI("", "",  100);
        uriMatcher.addURI("u", "*",  200);
        uriMatcher.addURI("v", "*",  300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        handleUri(uri);
    }

    private void handleUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                ScreenActivity.start2(this);
                break;
            case 200:
                ProfileActivity.start(this, segments.get(0));
                break;
            case 300:
                // For v/abc the last segment is abc. For the "v" authority it is the single
                // segment.
                ProfileActivity.startWithToken(this, null, segments.get(segments.size() - 1), "com.ox7.shou.action.video.vod");
                break;
            default:
                // Reached for unregistered hosts. For example, /v/abc gives segments [v, abc] and
                // opens token abc with a null action. /account/password/edit has three segments
                // and passes its reset_password_token query value. Anything else finishes without
                // opening a screen.
                if (segments.size() == 2 && TextUtils.equals("v", segments.get(0))) {
                    ProfileActivity.startWithToken(this, null, segments.get(1), null);
                } else if (segments.size() == 3 && TextUtils.equals("/account/password/edit", uri.getPath())) {
                    AccountActivity.startResetPassword(this, uri.getQueryParameter("reset_password_token"));
                } else if (TextUtils.equals("/", uri.getPath()) || TextUtils.isEmpty(uri.getPath())){
                    ScreenActivity.start2(this);
                }
                break;
        }
        finish();
    }
}
