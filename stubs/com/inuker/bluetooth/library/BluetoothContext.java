// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
package com.inuker.bluetooth.library;

import android.content.Context;

public class BluetoothContext {

    private static Context context;

    public static void set(Context context) {
        BluetoothContext.context = context;
    }

    public static Context get() {
        return context;
    }
}
