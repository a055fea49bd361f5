package com.torrolor.flutter_heart_listener.bluetoothssp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The connection service that BluetoothSPP holds. It listens for an incoming RFCOMM link or opens
 * one to a device, one link at a time, and reads the link on its own thread. The bytes received
 * are cut into messages by the read mode: lines (the default), pieces of at most n bytes, or the
 * bytes between two custom markers. State changes, the link's events and the messages are sent to
 * the handler given, so whoever handles them runs on the handler's thread.
 */
public class BluetoothService {

    private static final String TAG = "BluetoothService";
    private static final String NAME = "BluetoothSPP";

    /**
     * The standard serial-port profile, which the DS88 and other serial devices offer.
     */
    private static final UUID UUID_OTHER_DEVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * This app's own service, for a link to another Android device running it.
     */
    private static final UUID UUID_ANDROID_DEVICE = UUID.fromString("f3641535-9260-41c1-8452-fabbdee42e3d");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // What the messages sent to the handler tell.
    static final int MESSAGE_STATE_CHANGE = 1;      // arg1: the new state
    static final int MESSAGE_READ = 2;              // obj: the message's bytes
    static final int MESSAGE_DEVICE_CONNECTED = 3;  // obj: the device's name and address
    static final int MESSAGE_CONNECTION_FAILED = 4;
    static final int MESSAGE_CONNECTION_LOST = 5;

    private static final byte[] LINE_END = {'\n'};

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private UUID mUuid = UUID_OTHER_DEVICE;
    private int mState = STATE_NONE;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    // Read mode: pieces of at most mReadSize bytes when it is above 0, otherwise what lies between
    // the markers. mMarkerSeen is false from setCustomSplit until the first marker arrives, so the
    // bytes before it are dropped.
    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
    private int mReadSize = 0;
    private byte[] mMarker = LINE_END;
    private boolean mMarkerSeen = true;

    BluetoothService(BluetoothAdapter adapter, Handler handler) {
        mAdapter = adapter;
        mHandler = handler;
    }

    synchronized int getState() {
        return mState;
    }

    private void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Listens for an incoming link: on this app's own UUID when isAndroid, otherwise on the
     * serial-port profile. A link that fails or is lost later starts listening again.
     */
    synchronized void start(boolean isAndroid) {
        mUuid = isAndroid ? UUID_ANDROID_DEVICE : UUID_OTHER_DEVICE;
        listen();
    }

    private synchronized void listen() {
        cancelLinks();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * Opens a link to the device, in place of any link there is.
     */
    synchronized void connect(BluetoothDevice device) {
        cancelLinks();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Called with the lock held, once a link is up: it ends the other threads and starts reading.
     */
    private void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelLinks();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        mHandler.obtainMessage(MESSAGE_DEVICE_CONNECTED,
                new String[]{device.getName(), device.getAddress()}).sendToTarget();
        setState(STATE_CONNECTED);
    }

    /**
     * A link thread has ended by itself: unless it was replaced meanwhile, tell why and listen
     * again.
     */
    private synchronized void ended(Thread thread, int message) {
        if (thread == mConnectThread || thread == mConnectedThread) {
            mHandler.sendEmptyMessage(message);
            listen();
        }
    }

    private void cancelLinks() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Writes to the link that is up; without one the bytes are dropped.
     */
    void write(byte[] bytes) {
        ConnectedThread thread;
        synchronized (this) {
            thread = mConnectedThread;
        }
        if (thread != null) {
            thread.write(bytes);
        }
    }

    /**
     * Drops the received bytes not yet handed on.
     */
    public synchronized void clearBuffer() {
        mBuffer.reset();
    }

    /**
     * Hands on one message per line, without its line end (the default).
     */
    public synchronized void readByEnter() {
        mReadSize = 0;
        mMarker = LINE_END;
        mMarkerSeen = true;
    }

    /**
     * Hands on the bytes as they arrive, in pieces of at most size bytes.
     */
    public synchronized void readBySize(int size) {
        mReadSize = size;
    }

    /**
     * Hands on the bytes between two markers, without the marker.
     */
    public synchronized void setCustomSplit(String marker) {
        mReadSize = 0;
        mMarker = marker.getBytes();
        mMarkerSeen = false;
    }

    private synchronized void received(byte[] data, int length) {
        mBuffer.write(data, 0, length);
        byte[] bytes = mBuffer.toByteArray();
        int start = 0;
        if (mReadSize > 0) {
            while (start < bytes.length) {
                int end = Math.min(bytes.length, start + mReadSize);
                handOn(Arrays.copyOfRange(bytes, start, end));
                start = end;
            }
        } else {
            for (int end = indexOf(bytes, start); end >= 0; end = indexOf(bytes, start)) {
                int pieceEnd = end;
                if (mMarker == LINE_END && end > start && bytes[end - 1] == '\r') {
                    pieceEnd--;
                }
                if (mMarkerSeen && pieceEnd > start) {
                    handOn(Arrays.copyOfRange(bytes, start, pieceEnd));
                }
                mMarkerSeen = true;
                start = end + mMarker.length;
            }
        }
        mBuffer.reset();
        mBuffer.write(bytes, start, bytes.length - start);
    }

    private int indexOf(byte[] bytes, int from) {
        for (int i = from; i <= bytes.length - mMarker.length; i++) {
            int j = 0;
            while (j < mMarker.length && bytes[i + j] == mMarker[j]) {
                j++;
            }
            if (j == mMarker.length) {
                return i;
            }
        }
        return -1;
    }

    private void handOn(byte[] message) {
        mHandler.obtainMessage(MESSAGE_READ, message).sendToTarget();
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "close failed", e);
        }
    }

    /**
     * Waits for one incoming link.
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, mUuid);
            } catch (IOException e) {
                Log.d(TAG, "listen failed", e);
            }
        }

        @Override
        public void run() {
            if (mmServerSocket == null) {
                return;
            }
            try {
                BluetoothSocket socket = mmServerSocket.accept();
                synchronized (BluetoothService.this) {
                    if (mAcceptThread == this) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                close(socket);
            } catch (IOException e) {
                Log.d(TAG, "accept ended", e);
            }
        }

        void cancel() {
            close(mmServerSocket);
        }
    }

    /**
     * Opens a link to a device.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        @Override
        public void run() {
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(mUuid);
                mmSocket.connect();
            } catch (IOException e) {
                Log.d(TAG, "connect failed", e);
                cancel();
                ended(this, MESSAGE_CONNECTION_FAILED);
                return;
            }
            synchronized (BluetoothService.this) {
                if (mConnectThread == this) {
                    mConnectThread = null;
                    connected(mmSocket, mmDevice);
                    return;
                }
            }
            cancel();
        }

        void cancel() {
            close(mmSocket);
        }
    }

    /**
     * Reads the link that is up until it ends, and writes to it.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        @Override
        public void run() {
            byte[] data = new byte[1024];
            try {
                InputStream in = mmSocket.getInputStream();
                for (int length = in.read(data); length >= 0; length = in.read(data)) {
                    received(data, length);
                }
            } catch (IOException e) {
                Log.d(TAG, "read ended", e);
            }
            ended(this, MESSAGE_CONNECTION_LOST);
        }

        void write(byte[] bytes) {
            try {
                mmSocket.getOutputStream().write(bytes);
            } catch (IOException e) {
                Log.d(TAG, "write failed", e);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }
}
