// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
package com.inuker.bluetooth.library.utils;

import java.util.UUID;

public class UUIDUtils {

    /**
     * The 16-bit value in the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB.
     */
    public static UUID makeUUID(int value) {
        return new UUID(((long) (value & 0xFFFF) << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
