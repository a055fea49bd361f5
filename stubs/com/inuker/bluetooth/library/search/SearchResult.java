// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * A device that a search found: its address, and its name as it advertises it (or as the system
 * knows it when the advertisement carries none).
 */
public class SearchResult {

    private final String name;
    private final String address;

    public SearchResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String advertised = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        name = advertised != null ? advertised : device.getName();
        address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return name + " " + address;
    }
}
