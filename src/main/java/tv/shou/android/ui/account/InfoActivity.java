/*
 * Displays a web page in a toolbar screen, using the "TITLE" extra as the title and loading the
 * intent's data URI into the layout's WebViewFragment.
 */
package tv.shou.android.ui.account;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewFragment;

import tv.shou.android.R;
import tv.shou.android.base.ToolbarActivity;

public class InfoActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle(getIntent().getStringExtra("TITLE"));

        final WebViewFragment mWebViewFragment;
        mWebViewFragment = (WebViewFragment) getFragmentManager().findFragmentById(R.id.info_fragment);
        mWebViewFragment.getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The intent must carry data, which is converted to a string and loaded as is.
        mWebViewFragment.getWebView().loadUrl(getIntent().getData().toString());
    }

}
