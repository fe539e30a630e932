// Plain stand-in for Play services' advertising id (not served here): a random id, as a device gives one.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        // This stub gives a new random id on every call, while the real client returns the
        // device's id and throws if called on the main thread.
        return new Info(UUID.randomUUID().toString());
    }

    public static class Info {

        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
