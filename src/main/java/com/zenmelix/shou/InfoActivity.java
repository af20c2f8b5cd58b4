/*
 * Shows a web page in the layout's WebViewFragment, loading the URL given as the intent data and
 * using the TITLE extra as the window title.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.webkit.WebViewFragment;

import com.zenmelix.shou.base.BaseActivity;

import tv.shou.android.R;

public class InfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        // Up
        enableHomeAsUp(true);

        setTitle(getIntent().getStringExtra("TITLE"));
        WebViewFragment webFragment = (WebViewFragment) getFragmentManager().findFragmentById(R.id.info_fragment);
        // The intent must carry data, and its string form is loaded as the URL.
        webFragment.getWebView().loadUrl(getIntent().getData().toString());
    }
}
