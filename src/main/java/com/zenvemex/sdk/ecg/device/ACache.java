package com.zenvemex.sdk.ecg.device;

import android.content.Context;

/**
 * SKELETON: small key-value cache in the app's own storage.
 */
public class ACache {

    public static ACache get(Context context) {
        return new ACache();
    }

    public String getAsString(String key) {
        return null;
    }

    public void put(String key, String value) {
    }
}
