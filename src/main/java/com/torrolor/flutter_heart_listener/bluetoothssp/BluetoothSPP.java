package com.torrolor.flutter_heart_listener.bluetoothssp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Set;

/**
 * The serial-port (RFCOMM) link of the stethoscope helpers: the Bluetooth adapter, the connection
 * service that runs the link (mChatService), and the listeners, which are called on the main
 * thread.
 */
public class BluetoothSPP {

    private final BluetoothAdapter mBluetoothAdapter;
    protected BluetoothService mChatService;

    private BluetoothConnectionListener mConnectionListener;
    private BluetoothStateListener mStateListener;
    private OnDataReceivedListener mDataReceivedListener;
    /**
     * The name of the device to connect to again when the link is lost; null: none.
     */
    private String mAutoConnectName;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    if (mStateListener != null) {
                        mStateListener.onServiceStateChanged(msg.arg1);
                    }
                    break;
                case BluetoothService.MESSAGE_READ:
                    byte[] data = (byte[]) msg.obj;
                    if (mDataReceivedListener != null) {
                        mDataReceivedListener.onDataReceived(data, new String(data));
                    }
                    break;
                case BluetoothService.MESSAGE_DEVICE_CONNECTED:
                    String[] device = (String[]) msg.obj;
                    if (mConnectionListener != null) {
                        mConnectionListener.onDeviceConnected(device[0], device[1]);
                    }
                    break;
                case BluetoothService.MESSAGE_CONNECTION_FAILED:
                    if (mConnectionListener != null) {
                        mConnectionListener.onDeviceConnectionFailed();
                    }
                    break;
                case BluetoothService.MESSAGE_CONNECTION_LOST:
                    if (mConnectionListener != null) {
                        mConnectionListener.onDeviceDisconnected();
                    }
                    connectAgain();
                    break;
            }
        }
    };

    /**
     * @param context the app's context; the link uses the default Bluetooth adapter
     */
    public BluetoothSPP(Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Creates the connection service; call it before the other methods.
     */
    public void setupService() {
        mChatService = new BluetoothService(mBluetoothAdapter, mHandler);
    }

    /**
     * Listens for an incoming link.
     *
     * @param isAndroid true for another Android device running this app, false for a serial
     *                  device (the standard serial-port UUID)
     */
    public void startService(boolean isAndroid) {
        mChatService.start(isAndroid);
    }

    /**
     * Opens a link to the device with that address.
     */
    public void connect(String address) {
        mChatService.connect(mBluetoothAdapter.getRemoteDevice(address));
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    public boolean enable() {
        return mBluetoothAdapter.enable();
    }

    /**
     * @return 0 none, 1 listening, 2 connecting, 3 connected
     */
    public int getServiceState() {
        return mChatService.getState();
    }

    /**
     * Writes the text to the link, followed by "\r\n" when crlf.
     */
    public void send(String text, boolean crlf) {
        mChatService.write((crlf ? text + "\r\n" : text).getBytes());
    }

    /**
     * From now on, when the link is lost, connects again to the bonded device of that name.
     */
    public void autoConnect(String name) {
        mAutoConnectName = name;
    }

    private void connectAgain() {
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        if (mAutoConnectName == null || devices == null) {
            return;
        }
        for (BluetoothDevice device : devices) {
            if (mAutoConnectName.equals(device.getName())) {
                connect(device.getAddress());
                return;
            }
        }
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        mStateListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mDataReceivedListener = listener;
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }
}
