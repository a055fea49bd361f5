package com.example.flutter_berry_monitor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * SKELETON: discovery and the serial-port link to the monitor.
 */
public class BTController {

    public static BTController getDefaultBTController(Listener listener) {
        return new BTController();
    }

    public void registerBroadcastReceiver(Context context) {
    }

    public void unregisterBroadcastReceiver(Context context) {
    }

    public void enableBtAdpter() {
    }

    public void disableBtAdpter() {
    }

    public void startScan(boolean start) {
    }

    public void connect(Context context, BluetoothDevice device) {
    }

    public void disconnect() {
    }

    public boolean isBTConnected() {
        return false;
    }

    public void write(byte[] data) {
    }

    public interface Listener {
        void onFoundDevice(BluetoothDevice device);

        void onStartScan();

        void onStopScan();

        void onConnected();

        void onConnectFailure();

        void onDisconnected();

        void onReceiveData(byte[] data);
    }
}
