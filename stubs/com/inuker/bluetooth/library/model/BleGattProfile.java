// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * The services that a connected device offers, as found by service discovery.
 */
public class BleGattProfile {

    private final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = services;
    }

    /** One line a service: its UUID, then those of its characteristics. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (BluetoothGattService service : services) {
            text.append("Service: ").append(service.getUuid());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                text.append(' ').append(characteristic.getUuid());
            }
            text.append('\n');
        }
        return text.toString();
    }
}
