// Plain stand-in for Facebook's app events (not served here): writes each event to the log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        // This stub only writes to logcat, while the real logger sends events to Facebook.
        Log.i("AppEventsLogger", eventName + " " + parameters);
    }
}
