/*
 * Runs the app once under Robolectric with native graphics, against the loopback event-log server
 * from MainActivityTest. It prints what a person would see: whether the splash shows, the last URL
 * the WebView loaded, the progress bar state, and each event the server received. It then draws
 * the window's decor view into a bitmap and saves it as target/screen.png, then destroys the
 * activity and stops the server.
 */
package com.alnovo.credit.alnovo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a device would; see the README. Run: mvn -q test -Dtest=AppLauncher */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // The server must be started first, so HttpRequest.client is already rerouted when setup()
        // starts the activity.
        MockWebServer server = MainActivityTest.serveApp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The shadow WebView loads nothing by itself, so its page-started and page-finished client
        // callbacks are fired by hand. This lets the first page be taken as home.
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();
        // 3000 ms is the time after which the tests expect the splash to be gone. The following
        // pass(0) runs the callbacks posted by the event requests.
        MainActivityTest.pass(3000);
        MainActivityTest.pass(0);

        System.out.println("splash image: " + (activity.splashImage.getVisibility() == View.VISIBLE ? "shown" : "gone"));
        System.out.println("web view loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("progress bar: " + (activity.progressBar.getVisibility() == View.VISIBLE
                ? activity.progressBar.getProgress() + "%" : "hidden"));
        for (JSONObject event; (event = MainActivityTest.nextEvent(server)) != null; ) {
            System.out.println("event-log server received: " + event.toString(2));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so setup() must have measured the
        // window first.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
        controller.pause().stop().destroy();
        server.shutdown();
    }
}
