package com.zenvemex.sdk.ecg.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key-value store of text in the app's own storage (its private preferences file "ACache"),
 * so that a value put before the app ends is read back when it starts again.
 */
public class ACache {

    private final SharedPreferences preferences;

    private ACache(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static ACache get(Context context) {
        return new ACache(context.getSharedPreferences("ACache", Context.MODE_PRIVATE));
    }

    /** The value, or null when none was put. */
    public String getAsString(String key) {
        return preferences.getString(key, null);
    }

    /** Saved at once (commit), not in the background. */
    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
