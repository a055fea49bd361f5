package com.zenvemex.sdk.ecg.device;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;

/**
 * The one BLE client that the SDK shares. It keeps no context of its own (see BluetoothClient), so
 * it stays usable when the app's context is set anew through DevManager.init.
 */
public class BleClient {

    private static BluetoothClient client;

    public static synchronized BluetoothClient getClient(Context context) {
        if (client == null) {
            client = new BluetoothClient(context);
        }
        return client;
    }
}
