// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.UUIDUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Searches for BLE devices and talks with them by MAC address, on Android's BluetoothLeScanner and
 * BluetoothGatt. Calls may come from any thread: each is carried out on the main thread, in the
 * order it was made, and every callback is made from there, never inside the call itself.
 * <p>
 * It keeps no context or adapter: both are taken from BluetoothContext when needed, and the
 * receiver of Bluetooth on/off follows that context when it is set anew.
 */
public class BluetoothClient {

    /** Connect status: connected, after service discovery. */
    public static final int STATUS_CONNECTED = 16;
    /** Connect status: the link failed, was lost or was closed. */
    public static final int STATUS_DISCONNECTED = 32;
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;

    /** The Client Characteristic Configuration descriptor, which switches notification on. */
    private static final UUID NOTIFICATION_SWITCH = UUIDUtils.makeUUID(0x2902);

    private final List<BluetoothStateListener> stateListeners = new CopyOnWriteArrayList<>();
    // Touched on the main thread only.
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private Search search;

    private Context watched;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                for (BluetoothStateListener listener : stateListeners) {
                    listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        }
    };

    public BluetoothClient(Context context) {
        if (context != null) {
            BluetoothContext.set(context.getApplicationContext());
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The adapter of BluetoothContext's context, whose on/off broadcasts are then received. */
    private synchronized BluetoothAdapter adapter() {
        Context context = BluetoothContext.get();
        if (context != watched) {
            watched = context;
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** The listener hears true when Bluetooth has been turned on, false when turned off. */
    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
        adapter();
    }

    public boolean isBluetoothOpened() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Asks for Bluetooth to be turned on; the state listeners hear when it is. */
    public boolean openBluetooth() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.enable();
    }

    /**
     * Scans for the request's duration: onSearchStarted, onDeviceFounded for each result, then
     * onSearchStopped (at once when Bluetooth is off). A search still running is ended without a
     * word.
     */
    public void search(SearchRequest request, SearchResponse response) {
        post(() -> {
            if (search != null) {
                search.stop();
            }
            BluetoothAdapter adapter = adapter();
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                response.onSearchStopped();
                return;
            }
            Search started = new Search(scanner, response);
            search = started;
            response.onSearchStarted();
            scanner.startScan(started);
            started.handler.postDelayed(started.end, request.getDuration());
        });
    }

    /** Ends a running search early: onSearchCanceled. */
    public void stopSearch() {
        post(() -> {
            if (search != null) {
                Search stopped = search;
                stopped.stop();
                stopped.response.onSearchCanceled();
            }
        });
    }

    private class Search extends ScanCallback {
        final BluetoothLeScanner scanner;
        final SearchResponse response;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable end = this::end;

        Search(BluetoothLeScanner scanner, SearchResponse response) {
            this.scanner = scanner;
            this.response = response;
        }

        void end() {
            if (search == this) {
                stop();
                response.onSearchStopped();
            }
        }

        void stop() {
            search = null;
            handler.removeCallbacks(end);
            scanner.stopScan(this);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> {
                if (search == this) {
                    response.onDeviceFounded(new SearchResult(result));
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.post(end);
        }
    }

    /** The listener hears this device's status: STATUS_CONNECTED, or STATUS_DISCONNECTED. */
    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        post(() -> {
            List<BleConnectStatusListener> listeners = statusListeners.get(mac);
            if (listeners == null) {
                listeners = new ArrayList<>();
                statusListeners.put(mac, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        });
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        post(() -> {
            List<BleConnectStatusListener> listeners = statusListeners.get(mac);
            if (listeners != null) {
                listeners.remove(listener);
            }
        });
    }

    private void report(String mac, int status) {
        List<BleConnectStatusListener> listeners = statusListeners.get(mac);
        if (listeners != null) {
            for (BleConnectStatusListener listener : new ArrayList<>(listeners)) {
                listener.onConnectStatusChanged(mac, status);
            }
        }
    }

    /**
     * Opens a link and discovers the services: the response hears REQUEST_SUCCESS and the status
     * listeners STATUS_CONNECTED; or, if the link fails, REQUEST_FAILED and STATUS_DISCONNECTED.
     * An earlier link to the same device is closed first.
     */
    public void connect(String mac, BleConnectResponse response) {
        post(() -> {
            Link old = links.remove(mac);
            if (old != null) {
                old.gatt.close();
            }
            Link link = new Link(mac, response);
            links.put(mac, link);
            link.gatt = adapter().getRemoteDevice(mac).connectGatt(BluetoothContext.get(), false, link);
        });
    }

    /** Closes the link: the status listeners hear STATUS_DISCONNECTED. */
    public void disconnect(String mac) {
        post(() -> {
            Link link = links.get(mac);
            if (link != null) {
                link.gatt.disconnect();
                drop(link);
            }
        });
    }

    private void drop(Link link) {
        links.remove(link.mac);
        link.gatt.close();
        if (link.connecting != null) {
            link.connecting.onResponse(REQUEST_FAILED, null);
        }
        for (Request request : link.requests) {
            request.answer.with(REQUEST_FAILED);
        }
        report(link.mac, STATUS_DISCONNECTED);
    }

    /**
     * Switches notification on for the characteristic (its descriptor 0x2902 written), then hands
     * each value it sends to onNotify.
     */
    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        request(mac, response::onResponse, (link, gatt) -> {
            BluetoothGattCharacteristic characteristic = characteristic(gatt, service, character);
            BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(NOTIFICATION_SWITCH);
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            link.notified.put(character, response);
            // The calls from before API 33, which work on every version.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        });
    }

    /** Writes the value to the characteristic (a write with response). */
    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        byte[] bytes = value.clone();
        request(mac, response::onResponse, (link, gatt) -> {
            BluetoothGattCharacteristic characteristic = characteristic(gatt, service, character);
            return characteristic != null && characteristic.setValue(bytes) && gatt.writeCharacteristic(characteristic);
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID service, UUID character) {
        BluetoothGattService found = gatt.getService(service);
        return found == null ? null : found.getCharacteristic(character);
    }

    private interface Start {
        /** Starts the GATT operation; false when it could not be started. */
        boolean on(Link link, BluetoothGatt gatt);
    }

    private interface Answer {
        void with(int code);
    }

    private static final class Request {
        final Answer answer;
        final Start start;

        Request(Answer answer, Start start) {
            this.answer = answer;
            this.start = start;
        }
    }

    /** Queues the request on the connected link; with none, it is answered REQUEST_FAILED. */
    private void request(String mac, Answer answer, Start start) {
        post(() -> {
            Link link = links.get(mac);
            if (link == null || link.connecting != null) {
                answer.with(REQUEST_FAILED);
                return;
            }
            link.requests.add(new Request(answer, start));
            if (link.requests.size() == 1) {
                link.next();
            }
        });
    }

    /** One link. Its GATT requests go one at a time: the next starts when one is answered. */
    private class Link extends BluetoothGattCallback {
        final String mac;
        BleConnectResponse connecting;
        BluetoothGatt gatt;
        final ArrayDeque<Request> requests = new ArrayDeque<>();
        final Map<UUID, BleNotifyResponse> notified = new HashMap<>();

        Link(String mac, BleConnectResponse connecting) {
            this.mac = mac;
            this.connecting = connecting;
        }

        /** Runs the callback on the main thread while this is still the device's link. */
        void whileCurrent(Runnable runnable) {
            post(() -> {
                if (links.get(mac) == this) {
                    runnable.run();
                }
            });
        }

        void next() {
            while (!requests.isEmpty() && !requests.peek().start.on(this, gatt)) {
                requests.poll().answer.with(REQUEST_FAILED);
            }
        }

        void answer(int status) {
            Request request = requests.poll();
            if (request != null) {
                request.answer.with(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED);
            }
            next();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            whileCurrent(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                    drop(this);
                } else if (connecting != null && !gatt.discoverServices()) {
                    drop(this);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            whileCurrent(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    drop(this);
                } else if (connecting != null) {
                    BleConnectResponse response = connecting;
                    connecting = null;
                    response.onResponse(REQUEST_SUCCESS, new BleGattProfile(gatt.getServices()));
                    report(mac, STATUS_CONNECTED);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            whileCurrent(() -> answer(status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            whileCurrent(() -> answer(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            whileCurrent(() -> {
                BleNotifyResponse response = notified.get(characteristic.getUuid());
                if (response != null) {
                    response.onNotify(characteristic.getService().getUuid(), characteristic.getUuid(), value);
                }
            });
        }

        /** Before API 33, the value comes in the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue().clone());
        }
    }
}
