package com.zenvemex.sdk.ecg.device;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;

/**
 * SKELETON: the one shared BLE client of the SDK.
 */
public class BleClient {

    private static BluetoothClient client;

    public static BluetoothClient getClient(Context context) {
        if (client == null) {
            client = new BluetoothClient(context);
        }
        return client;
    }
}
