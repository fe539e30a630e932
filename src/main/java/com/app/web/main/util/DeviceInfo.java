/*
 * Holds device identifiers in static fields that init fills, and init must run before any getter.
 * A random ESID is created once and kept in the device_info preferences. An advertising id is read
 * from there under ADVERTISING_ID. newOld records whether this start found an ESID already stored.
 */
package com.app.web.main.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceInfo {

    public static SharedPreferences preferences;
    public static String advertisingId;
    private static Context context;
    private static String newOld;

    public static void init(Context c) {
        context = c.getApplicationContext();
        preferences = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        advertisingId = preferences.getString("ADVERTISING_ID", "");
        // This is decided before the ESID is written, so the start that creates it reports new and
        // each later init with the same preferences reports old.
        newOld = preferences.contains("ESID") ? "old" : "new";
        if ("new".equals(newOld)) {
            preferences.edit().putString("ESID", UUID.randomUUID().toString()).apply();
        }
    }

    public static String getGaid() {
        return advertisingId;
    }

    public static String getAnid() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getEsid() {
        return preferences.getString("ESID", "");
    }

    public static String getNewOld() {
        return newOld;
    }
}
