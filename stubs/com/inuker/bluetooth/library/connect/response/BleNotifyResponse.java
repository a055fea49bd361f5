// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse {
    void onResponse(int code);

    void onNotify(UUID service, UUID character, byte[] value);
}
