/*
 * Robolectric tests that drive MainActivity and its helpers against a loopback MockWebServer that
 * receives the event-log posts. setUp gives each test a fresh server and a started activity.
 * serveApp reroutes HttpRequest.client to the server, nextEvent decodes and verifies each posted
 * event, and pass advances worker threads and the main looper so posted callbacks run. The tests
 * cover the splash, WebView settings, both JavaScript bridges, ids across restarts, back
 * navigation, downloads, progress and push service declarations. AppLauncher reuses serveApp,
 * nextEvent and pass.
 */
package com.alnovo.credit.alnovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.app.web.main.util.DeviceInfo;
import com.base.net.http.request.HttpRequest;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The site expected as the WebView's first load and as homeUrl; it is only compared with what
     * the shadow WebView records.
     */
    private static final String HOME = "https://www.cashportal.example";

    private MockWebServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * serveApp runs before setup(), so the client is already rerouted when the activity starts
     * posting events.
     */
    @Before
    public void setUp() throws Exception {
        server = serveApp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // noEventsOnceDestroyed destroys the activity itself, so tearDown only destroys one that
        // is still alive.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    /** The event-log server on loopback; HttpRequest.client goes to it, paths kept. */
    static MockWebServer serveApp() throws IOException {
        final MockWebServer server = new MockWebServer();
        QueueDispatcher dispatcher = new QueueDispatcher();
        // In fail-fast mode, with nothing enqueued, every request gets this "ok" response at once.
        // Any number of event posts then succeed, and EventLogCallback logs "answer: ok".
        dispatcher.setFailFast(new MockResponse().setBody("ok"));
        server.setDispatcher(dispatcher);
        server.start();
        HttpRequest.client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        }).build();
        return server;
    }

    /** The next event posted, decoded and checked against md5_android; null if none comes. */
    static JSONObject nextEvent(MockWebServer server) throws Exception {
        // Waits up to one second. A null means no further request arrived, which is what ends the
        // loops that drain events.
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        if (request == null) {
            return null;
        }
        assertEquals("/api/market/insertAppEventLog", request.getPath());
        // The body is form-encoded like a query string, so a dummy URL prefix lets HttpUrl split
        // and percent-decode its fields.
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
        byte[] json = Base64.decode(form.queryParameter("base64_android"), Base64.DEFAULT);
        // Recomputes the MD5 of the decoded bytes as 32 lower-case hex digits. %032x restores the
        // leading zeros BigInteger drops, so the result can be compared with the md5_android
        // field.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(json))),
                form.queryParameter("md5_android"));
        // The payload must be UTF-8 JSON; anything else throws JSONException and fails the test.
        return new JSONObject(new String(json, "UTF-8"));
    }

    /** Lets the app's own threads run, then the main looper for the time. */
    static void pass(long millis) throws InterruptedException {
        // The fixed 500 ms sleep gives OkHttp's worker threads time to finish and post their
        // results. Idling the looper then runs those posts together with any timers due within
        // millis.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The names of the events that reach the server, each checked for the fields all carry. */
    private Set<String> eventNames() throws Exception {
        Set<String> names = new HashSet<>();
        for (JSONObject event; (event = nextEvent(server)) != null; ) {
            names.add(event.getString("eventName"));
            // Every drained event must carry these fixed values. channel, versionCode and
            // versionName are the fields MyApplication fills from the package manager.
            assertEquals("285", event.getString("vestId"));
            assertEquals("google", event.getString("channel"));
            assertEquals("1", event.getString("versionCode"));
            assertEquals("1.0", event.getString("versionName"));
            assertEquals(DeviceInfo.getEsid(), event.getString("esid"));
            // newOld stays new because each test starts without a stored ESID, and these events
            // come from the first init.
            assertEquals("new", event.getString("newOld"));
            // Events drained here carry a time stamp shaped yyyy-MM-dd HH:mm:ss in eventParams
            // rather than page data.
            assertTrue(event.getString("eventParams").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        return names;
    }

    @Test
    public void startShowsSplashThenLoadsSiteAndPostsItsEvents() throws Exception {
        // The splash shows right after setup and is gone after 3000 ms of looper time. By then the
        // WebView must be at HOME, with JavaScript on and mixed content blocked.
        assertEquals(View.VISIBLE, activity.splashImage.getVisibility());
        pass(3000);
        assertEquals(View.GONE, activity.splashImage.getVisibility());
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        // The welcome page view is read back through the FirebaseAnalytics log tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("event_pv_welcome"));
        // Lets the event posts finish before they are drained and checked as a set, since their
        // order is not fixed.
        pass(0);
        assertEquals(new HashSet<>(Arrays.asList("event_activity_begin", "event_welcome_begin", "event_welcome_end")),
                eventNames());
        // A second pass runs the posted onSuccess, so EventLogCallback's log of the "ok" body
        // appears.
        pass(0);
        assertEquals("answer: ok", ShadowLog.getLogsForTag("EventLog").get(0).msg);
    }

    @Test
    public void noEventsOnceDestroyed() throws Exception {
        // Start-up events are drained first, so any request seen later comes from after destroy.
        pass(0);
        eventNames();
        controller.pause().stop().destroy();
        // Message 20, the one MainWebViewClient sends on the first page start, must lead to no
        // post once the activity is destroyed.
        activity.uiHandler.sendEmptyMessage(20);
        pass(3000);
        assertNull(nextEvent(server));
    }

    @Test
    public void imeiBridgeLogsPageEventsAndJoinsIds() throws Exception {
        // The object the WebView exposes to JavaScript under the name imei.
        MainActivity.WebEventBridge imei =
                (MainActivity.WebEventBridge) shadowOf(activity.webView).getJavascriptInterface("imei");
        // An empty event name still answers success, but nothing reaches Firebase Analytics.
        assertEquals("success", imei.getMyEvent("", "{\"page\":\"home\"}"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        assertEquals("success", imei.getMyEvent("event_loading_completed", "{\"page\":\"home\"}"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("page=home"));
        // Start-up events may arrive first, so the loop skips ahead to loading_completed. Its
        // eventParams must hold the page value from the JSON, here home.
        JSONObject event = nextEvent(server);
        while (!"event_loading_completed".equals(event.getString("eventName"))) {
            event = nextEvent(server);
        }
        assertEquals("home", event.getString("eventParams"));

        // Lets pending background work settle before the ids are read.
        pass(0);
        // Ids are joined by ### as ESID, ANDROID_ID, GAID, newOld, ANDROID_ID. Both %s slots take
        // the ANDROID_ID, which reads as null until the setting exists. With a1b2 it gives
        // esid###a1b2###gaid###new###a1b2.
        String ids = DeviceInfo.getEsid() + "###%s###" + DeviceInfo.getGaid() + "###new###%s";
        assertEquals(String.format(ids, "null", "null"), imei.getMyImei());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals(String.format(ids, "a1b2", "a1b2"), imei.getMyImei());
    }

    @Test
    public void androidBridgeGivesChannelAndOpensStoreOrLink() throws Exception {
        MainActivity.NativeBridge android =
                (MainActivity.NativeBridge) shadowOf(activity.webView).getJavascriptInterface("android");
        // The channel comes from the same manifest value MyApplication reads.
        assertEquals("google", android.getChannel());
        // An ftp link must start no activity, while an https link starts ACTION_VIEW on the same
        // URL.
        android.launchBrowser("ftp://files.example/a");
        assertNull(shadowOf(activity).getNextStartedActivity());
        android.launchBrowser("https://news.example/a");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://news.example/a", intent.getDataString());

        String store = "https://play.google.com/store/apps/details?id=app.example";
        handle("browser.example", "https");
        android.launchBrowser(store);
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
        handle("com.android.vending", "market");
        android.launchBrowser(store);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=app.example", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    /**
     * Registers an activity in the shadow package manager whose filter takes ACTION_VIEW on the
     * given scheme, so intent resolution finds a handler for it.
     */
    private void handle(String packageName, String scheme) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".View");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity resolution matches only filters that declare CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void idsAndAdvertisingIdLastAcrossStarts() throws Exception {
        assertEquals("new", DeviceInfo.getNewOld());
        String esid = DeviceInfo.getEsid();
        // 36 is the length of a UUID's text form: 32 hex digits and four dashes.
        assertEquals(36, esid.length());
        // The advertising id is checked only after pass(0), which lets the app's background work
        // finish.
        pass(0);
        String gaid = DeviceInfo.getGaid();
        assertEquals(36, gaid.length());
        // The advertising id must also be stored under ADVERTISING_ID, so a later start can read
        // it back.
        assertEquals(gaid, DeviceInfo.preferences.getString("ADVERTISING_ID", null));

        // Clearing the static copy and running Application.onCreate again acts as a new start in
        // the same process. init must now report old and give back both stored ids.
        DeviceInfo.advertisingId = null;
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("old", DeviceInfo.getNewOld());
        assertEquals(esid, DeviceInfo.getEsid());
        assertEquals(gaid, DeviceInfo.getGaid());
    }

    @Test
    public void firstPageStartedIsHomeWhereBackStops() throws Exception {
        WebView web = activity.webView;
        // The first load's client callbacks make MainWebViewClient take that URL as homeUrl.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        pass(3000);
        // The shadow keeps no history by itself, so HOME and then /loans are pushed by hand.
        shadowOf(web).pushEntryToHistory(HOME);
        web.loadUrl(HOME + "/loans");
        shadowOf(web).pushEntryToHistory(HOME + "/loans");
        pass(0);
        assertEquals(HOME, activity.homeUrl);
        assertTrue(eventNames().contains("event_webview_begin"));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back from /loans must be consumed (true) and return to HOME.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(HOME, web.getOriginalUrl());
        web.loadUrl(HOME);
        shadowOf(web).pushEntryToHistory(HOME);
        // Back on HOME must not call goBack again, so the count stays at the single earlier call.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void downloadOpensFileUrl() {
        // The download listener installed on the WebView must pass the file URL to an ACTION_VIEW
        // intent.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(HOME + "/app.apk", "", "", "", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(HOME + "/app.apk", intent.getDataString());
    }

    @Test
    public void progressBarHidesWhenPageIsDone() {
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // Progress 100 hides the bar. Any lower value shows it again with that value, so 40 shows
        // 40.
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
    }

    @Test
    public void pushIntentsReachAppServices() {
        PackageManager packageManager = activity.getPackageManager();
        // Both Firebase intent actions, limited to this package, must resolve to the app's own
        // services declared in the manifest.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        Intent token = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(activity.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(), packageManager.resolveService(message, 0).serviceInfo.name);
        assertEquals(MyFirebaseInstanceIDService.class.getName(), packageManager.resolveService(token, 0).serviceInfo.name);
    }
}
