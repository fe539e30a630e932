/*
 * Shows the app's web content in a WebView and reports startup and page events to a remote event
 * log. setupWebView reads device identifiers and, when no advertising id is stored, starts a
 * background lookup for one. It then configures the WebView, registers two JavaScript objects and,
 * after a three-second splash, loads the home page. Timers post numbered messages to uiHandler,
 * which turns them into logEvent calls only while running is true; onDestroy clears that flag and
 * drops pending messages. logEvent builds a parameter map that postEventLog serializes,
 * Base64-encodes, hashes with md5 and posts asynchronously.
 */
package com.alnovo.credit.alnovo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.ButterKnife;

import com.android.mvp.library.base.BaseActivity;
import com.app.web.main.MainWebViewClient;
import com.app.web.main.WebDownloadListener;
import com.app.web.main.presenter.EventLogCallback;
import com.app.web.main.presenter.MainPresenter;
import com.app.web.main.util.DeviceInfo;
import com.app.web.main.view.MainView;
import com.base.net.http.request.HttpRequest;
import com.base.net.http.request.RequestCallback;
import com.alnovo.credit.alnovo.application.MyApplication;
import com.facebook.appevents.AppEventsLogger;
import com.github.anzewei.parallaxbacklayout.ParallaxHelper;
import com.github.anzewei.parallaxbacklayout.widget.ParallaxBackLayout;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import okhttp3.Call;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity<MainView, MainPresenter> implements MainView {

    public WebView webView;
    /**
     * Static, so the last value set by setupWebView is shared by every instance of this activity.
     */
    public static String deviceId;
    public TextView statusText;
    public ProgressBar progressBar;
    public ImageView splashImage;
    public AppEventsLogger facebookLogger = AppEventsLogger.newLogger(null);
    /**
     * Delay in milliseconds used by all three timers scheduled from setupWebView.
     */
    public long welcomeDelay = 200;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void setupWebView() {
        deviceId = getAppDeviceId();

        // Turns off the swipe-back gesture when a parallax layout is attached to this activity; a
        // null layout is skipped.
        ParallaxBackLayout layout = ParallaxHelper.getInstance().getParallaxBackLayout(this, false);
        if (layout != null) {
            layout.setEnableGesture(false);
        }

        setPresenter(new MainPresenter());
        // The lookup runs only when no advertising id is known yet; AdvertisingIdTask stores what
        // it finds.
        if(TextUtils.isEmpty(DeviceInfo.getGaid())){
            new AdvertisingIdTask().execute(getApplicationContext());
        }
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);

        this.splashImage = findViewById(R.id.splashImage);

        (new java.util.Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so it posts to uiHandler instead of logging
                // here; message 10 becomes event_activity_begin.
                uiHandler.sendEmptyMessage(10);
            }
        }, welcomeDelay);
        (new java.util.Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                // Message 30 becomes event_welcome_begin; this timer fires after the same 200 ms
                // as the one above.
                uiHandler.sendEmptyMessage(30);
            }
        }, welcomeDelay);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks HTTP subresources on HTTPS pages; the setting exists only from Lollipop,
            // hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Page script reaches this object as window.android; only its @JavascriptInterface methods
        // are callable.
        webView.addJavascriptInterface(new NativeBridge(this), "android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the page has finished loading, so the bar is hidden rather than left
                // full.
                if (newProgress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                } else {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        webView.getSettings().setDomStorageEnabled(true);
        // The path and the 8 MB cap are set here, but setAppCacheEnabled(false) below leaves the
        // application cache off.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(false);
        // Page script reaches the analytics and identifier methods as window.imei.
        webView.addJavascriptInterface(new WebEventBridge(), "imei");

        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setDownloadListener(new WebDownloadListener(this));
        // After 3000 ms on the main thread, the splash image is hidden, the page loads, a
        // welcome_end message is scheduled and a welcome page view is logged to both Facebook and
        // Firebase.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashImage.setVisibility(View.GONE);
                webView.loadUrl("https://www.cashportal.example");
                (new java.util.Timer()).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The time argument is an uptime of 200 ms, which is already past, so
                        // message 40 (event_welcome_end) is handled as soon as the queue allows.
                        uiHandler.sendEmptyMessageAtTime(40, welcomeDelay);
                    }
                }, welcomeDelay);
                facebookLogger.logEvent("event_pv_welcome", null);
                MyApplication.firebaseAnalytics.logEvent("event_pv_welcome",null);
            }
        }, 3000);
    }

    /**
     * Object exposed to page script that forwards analytics events and returns the device
     * identifiers joined into one string.
     */
    public class WebEventBridge {
        /**
         * JSON 字符串转 Map
         */
        public Map<String, Object> jsonToMap(String data) {
            // Invalid JSON only prints a stack trace, so the caller gets an empty map and logs the
            // event without parameters.
            Map<String, Object> result = new HashMap<String, Object>();
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject != null) {
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Values keep their JSON types (String, Integer, JSONObject, JSONArray or
                        // JSONObject.NULL) and are turned into strings by the caller.
                        result.put(key, jsonObject.get(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @JavascriptInterface
        public String getMyEvent(String key, String json) {
            Bundle parameters = new Bundle();
            // A null or empty key logs nothing, yet the method still returns "success".
            if (null != key && !"".equals(key)) {
                String value = "";
                if (json != null && !"undefined".equals(json)) {
                    Map<String, Object> param_map = jsonToMap(json);
                    for (Map.Entry<String, Object> entry : param_map.entrySet()) {
                        parameters.putString(entry.getKey() + "", entry.getValue() + "");
                        // value ends up as the last entry iterated, and HashMap order is
                        // unspecified, so with several parameters which value wins is undefined;
                        // {"ms":"1200"} gives "1200".
                        value = entry.getValue() + "";
                    }
                }
                // This event also goes to the app's own log with value as eventParams; uuid is
                // added only afterwards, so only Firebase receives it.
                if ("event_loading_completed".equals(key)) {
                    logEvent("event_loading_completed", value);
                    parameters.putString("uuid", DeviceInfo.getEsid());
                }
                MyApplication.firebaseAnalytics.logEvent(key, parameters);
            }
            return "success";
        }

        @JavascriptInterface
        public String getMyImei() {
            // Builds five fields joined by "###", writing "null" for empty ones; with no esid the
            // result starts "null###" followed by anid, gaid, newOld and device id.
            StringBuffer stringBuffer = new StringBuffer();
            if(TextUtils.isEmpty(DeviceInfo.getEsid())){
                stringBuffer.append("null");
            }else {
                stringBuffer.append(DeviceInfo.getEsid());
            }
            stringBuffer.append("###");
            if(TextUtils.isEmpty(DeviceInfo.getAnid())){
                stringBuffer.append("null");
            }else {
                stringBuffer.append(DeviceInfo.getAnid());
            }
            stringBuffer.append("###");
            if(TextUtils.isEmpty(DeviceInfo.getGaid())){
                stringBuffer.append("null");
            }else {
                stringBuffer.append(DeviceInfo.getGaid());
            }
            stringBuffer.append("###");
            if(TextUtils.isEmpty(DeviceInfo.getNewOld())){
                stringBuffer.append("null");
            }else {
                stringBuffer.append(DeviceInfo.getNewOld());
            }
            stringBuffer.append("###");
            // No empty check here; a null device id is still appended as the text "null" by
            // StringBuffer.
            stringBuffer.append(getAppDeviceId());
            return stringBuffer.toString();
        }
    }

    /**
     * Object exposed to page script as android; holds the activity context to start intents from.
     */
    public class NativeBridge {
        public Context context;

        public NativeBridge(Context c) {
            this.context = c;
        }

        @JavascriptInterface
        public String getChannel() {
            return MyApplication.channel;
        }

        @JavascriptInterface
        public void launchBrowser(final String url) {
            // JavaScript interface calls arrive on a WebView background thread, so the intent is
            // started on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only URLs starting with "http" are opened; anything else, including null, is
                    // silently ignored.
                    if (url != null && url.startsWith("http")) {
                        // Play Store web links are routed to openExternalLink so they can open in
                        // the store app.
                        if (url.contains("https://play.google.com/store/apps")) {
                            openExternalLink(context, url);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(url);
                            intent.setData(content_url);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up the advertising id off the main thread, since getAdvertisingIdInfo blocks and
     * cannot run on it.
     */
    public class AdvertisingIdTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            Context context = params[0];
            String result = null;
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo != null) {
                    result = adInfo.getId();
                }
            } catch (Exception e) {
                // Google Play services could not provide the advertising id; leave it unset.

            }
            // null when Play services failed or returned no info; onPostExecute then changes
            // nothing.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A found id is kept both in DeviceInfo.advertisingId and in preferences under
            // ADVERTISING_ID, so it survives restarts.
            if (!TextUtils.isEmpty(result)) {
                DeviceInfo.advertisingId = result;
                SharedPreferences.Editor editor = DeviceInfo.preferences.edit();
                editor.putString("ADVERTISING_ID", DeviceInfo.advertisingId);
                editor.apply();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Messages already delivered are ignored by uiHandler once running is false.
        this.running = false;
        // A null token removes every pending callback and message, including the delayed
        // three-second splash runnable.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history unless the page's original URL equals homeUrl;
        // otherwise default back handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            String currentUrl = this.webView.getOriginalUrl();
            if (!currentUrl.equals(this.homeUrl)) {
                this.webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public String getAppDeviceId() {
        return MyApplication.getAppDeviceId();
    }

    /**
     * Starts empty in the shown code, so the home-page check in onKeyDown matches only a page
     * whose original URL is empty.
     */
    public String homeUrl = "";
    public boolean flag = true;

    /**
     * Created while the activity is constructed, so it runs on that thread's looper; codes 10, 20,
     * 30 and 40 map to the four logged events.
     */
    public Handler uiHandler = new Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (running) {
                switch (msg.what) {
                    case 10:
                        logEvent("event_activity_begin", null);
                        break;
                    case 20:
                        logEvent("event_webview_begin", null);
                        break;
                    case 30:
                        logEvent("event_welcome_begin", null);
                        break;
                    case 40:
                        logEvent("event_welcome_end", null);
                        break;
                }
            }
            // Returning false lets Handler.handleMessage run as well after this callback.
            return false;
        }
    });
    /**
     * Declared after uiHandler, but the callback reads it only when a message is handled, well
     * after construction.
     */
    public boolean running = true;

    /**
     * When value is null, eventParams falls back to the current time as "yyyy-MM-dd HH:mm:ss" in
     * the Asia/Shanghai zone.
     */
    public final void logEvent(String eventName, String value) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        Map<String, String> requestBody = new HashMap<String, String>();
        requestBody.put("vestId", "285");
        requestBody.put("versionCode", MyApplication.versionCode);
        requestBody.put("device", getAppDeviceId());
        requestBody.put("eventName", eventName);
        requestBody.put("versionName", MyApplication.versionName);
        requestBody.put("channel", MyApplication.channel);
        if (null == value) {
            requestBody.put("eventParams", f.format(new Date()));
        } else {
            requestBody.put("eventParams", value);
        }
        requestBody.put("esid", DeviceInfo.getEsid());
        requestBody.put("gaid", DeviceInfo.getGaid());
        requestBody.put("anid", DeviceInfo.getAnid());
        requestBody.put("newOld", DeviceInfo.getNewOld());
        postEventLog(requestBody);
    }

    /**
     * The server gets two fields: base64_android holds the JSON of params encoded in Base64, and
     * md5_android holds the hex MD5 of that same JSON.
     */
    public void postEventLog(Map<String, String> params) {
        Map<String, String> requestBody = new HashMap<String, String>();
        try {
            String jsonString = new JSONObject(params).toString();
            String strBase64_android = null;
            if (jsonString != null) {
                try {
                    // NO_WRAP keeps the Base64 text on one line without line breaks.
                    strBase64_android = new String(Base64.encode(jsonString.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            // The JSON is rebuilt from the same map, so it matches the text that was
            // Base64-encoded.
            String md5_android = md5(new JSONObject(params).toString());
            requestBody.put("base64_android", strBase64_android);
            requestBody.put("md5_android", md5_android);
            MainPresenter presenter = getPresenter();
            EventLogCallback logCallback = new EventLogCallback(presenter);
            HttpRequest request = new HttpRequest(presenter.context, "POST", "https://www.cashportal.example/api/market/insertAppEventLog", requestBody, null, logCallback);
            Call call = HttpRequest.client.newCall(request.okRequest);
            RequestCallback callback = new RequestCallback(request);
            // enqueue sends the request on OkHttp's worker threads, so logEvent returns at once.
            call.enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the UTF-8 MD5 digest as 32 lowercase hex characters.
     */
    public String md5(String data) {
        MessageDigest instance = null;
        try {
            instance = MessageDigest.getInstance("MD5");
            instance.reset();
            instance.update(data.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] byteArray = instance.digest();
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // Masking turns the signed byte into 0–255, so byte -1 becomes 255 and prints as "ff".
            int val = byteArray[i] & 0xff;
            // Values below 16 need a leading zero to keep two digits; 10 becomes "0a".
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    public void openExternalLink(Context c, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url.replace("https://play.google.com/store/apps", "market:/")));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(c.getPackageManager()) != null) {
                c.startActivity(intent);
            } else {
                // Falls back to the original web URL in any app that can view it; if none can,
                // nothing happens.
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(url));
                if (intent2.resolveActivity(c.getPackageManager()) != null) {
                    c.startActivity(intent2);
                }
            }
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
    }

    @Override
    public void onLoadComplete() {
    }
}
