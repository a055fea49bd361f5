package com.example.flutter_berry_monitor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Discovery and the serial-port (RFCOMM) link to the monitor. There is one controller, shared by
 * whoever gets it; its listener is the one given last. One link at a time.
 *
 * <p>The discovery callbacks come on the main thread; onConnected, onConnectFailure,
 * onReceiveData and the onDisconnected of a link that the monitor ended come on the link's own
 * thread.
 */
public class BTController {
    private static final String TAG = "BTController";

    /** The standard serial-port profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static BTController sDefault;

    private volatile Listener mListener;
    /** The open link, null when there is none. */
    volatile BluetoothSocket mSocket;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mListener.onStartScan();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                mListener.onFoundDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mListener.onStopScan();
            }
        }
    };

    private BTController() {
    }

    /**
     * The shared controller, which from now on reports to listener.
     */
    public static synchronized BTController getDefaultBTController(Listener listener) {
        if (sDefault == null) {
            sDefault = new BTController();
        }
        sDefault.mListener = listener;
        return sDefault;
    }

    public void registerBroadcastReceiver(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);
    }

    public void unregisterBroadcastReceiver(Context context) {
        context.unregisterReceiver(mReceiver);
    }

    public void enableBtAdapter() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    public void disableBtAdapter() {
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    /**
     * true starts discovery, false cancels it; the broadcasts that follow reach the listener.
     */
    public void startScan(boolean start) {
        if (start) {
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        } else {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    /**
     * Ends the link there is, then opens one to device off the calling thread, and reads from it
     * until it ends. The link needs no context.
     */
    public void connect(Context context, BluetoothDevice device) {
        disconnect();
        new Thread(() -> {
            BluetoothSocket socket = null;
            try {
                // Discovery slows the link down, so it is stopped first.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "connect failed", e);
                close(socket);
                mListener.onConnectFailure();
                return;
            }
            mSocket = socket;
            mListener.onConnected();
            read(socket);
        }, TAG).start();
    }

    private void read(BluetoothSocket socket) {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int count;
            while ((count = in.read(buffer)) != -1) {
                mListener.onReceiveData(Arrays.copyOf(buffer, count));
            }
        } catch (IOException e) {
            Log.i(TAG, "link ended: " + e);
        }
        synchronized (this) {
            // After disconnect() the link is another one or none, and it was reported there.
            if (mSocket != socket) {
                return;
            }
            mSocket = null;
        }
        close(socket);
        mListener.onDisconnected();
    }

    /**
     * Ends the link, if there is one, and reports it.
     */
    public void disconnect() {
        BluetoothSocket socket;
        synchronized (this) {
            socket = mSocket;
            mSocket = null;
        }
        if (socket != null) {
            close(socket);
            mListener.onDisconnected();
        }
    }

    public boolean isBTConnected() {
        return mSocket != null;
    }

    /**
     * Sends data to the monitor; without a link it is dropped.
     */
    public void write(byte[] data) {
        BluetoothSocket socket = mSocket;
        if (socket == null) {
            return;
        }
        try {
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            Log.w(TAG, "write failed", e);
        }
    }

    private static void close(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, "close failed", e);
        }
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
