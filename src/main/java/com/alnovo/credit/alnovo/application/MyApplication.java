/*
 * Runs once when the app process starts. It prepares DeviceInfo's stored ids, gets the Firebase
 * Analytics instance, and reads the CHANNEL manifest meta-data plus the version code and name into
 * static fields for later readers. If a package lookup throws NameNotFoundException, the stack
 * trace is printed and the fields after the failing call stay null.
 */
package com.alnovo.credit.alnovo.application;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.app.web.main.util.DeviceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MyApplication extends Application {

    public static FirebaseAnalytics firebaseAnalytics;
    public static String channel;
    public static String versionCode;
    public static String versionName;

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceInfo.init(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        try {
            PackageManager pm = getPackageManager();
            channel = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CHANNEL");
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            versionCode = String.valueOf(info.versionCode);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the ANDROID_ID secure setting through DeviceInfo, so it only works after
     * DeviceInfo.init has run in onCreate.
     */
    public static String getAppDeviceId() {
        return DeviceInfo.getAnid();
    }
}
