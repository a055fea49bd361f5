// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
// SKELETON
package com.inuker.bluetooth.library;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.UUID;

public class BluetoothClient {

    public BluetoothClient(android.content.Context context) {
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
    }

    public boolean isBluetoothOpened() {
        return false;
    }

    public boolean openBluetooth() {
        return false;
    }

    public void search(SearchRequest request, SearchResponse response) {
    }

    public void stopSearch() {
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
    }

    public void connect(String mac, BleConnectResponse response) {
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
    }

    public void disconnect(String mac) {
    }
}
