/*
 * Passes WebView page events back to MainActivity. While the activity's flag is set, the next page
 * start is recorded as homeUrl and message 20 goes to uiHandler. Every finished page calls
 * onLoadComplete.
 */
package com.app.web.main;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnovo.credit.alnovo.MainActivity;

public class MainWebViewClient extends WebViewClient {

    private final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The flag is cleared first, so later navigations never overwrite homeUrl.
        if (activity.flag) {
            activity.flag = false;
            activity.homeUrl = url;
            activity.uiHandler.sendEmptyMessage(20);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.onLoadComplete();
    }
}
