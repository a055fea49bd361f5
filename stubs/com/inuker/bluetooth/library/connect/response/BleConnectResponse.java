// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
