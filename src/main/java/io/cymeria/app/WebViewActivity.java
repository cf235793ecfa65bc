/*
 * Opens a page in an embedded WebView with its title shown above it; callers start it through
 * startWebView, and onCreate reads back the "title" and "url" extras that it puts on the intent.
 */
package io.cymeria.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows one web page under a title bar.
 */
public class WebViewActivity extends BaseActivity {

    /**
     * These extra keys must match the ones onCreate reads.
     */
    public static void startWebView(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ((TextView)findViewById(R.id.webview_title)).setText(getIntent().getStringExtra("title"));
        WebView webView = (WebView)findViewById(R.id.webview);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
