// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
package com.inuker.bluetooth.library.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}
