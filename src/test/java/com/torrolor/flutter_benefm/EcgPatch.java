package com.torrolor.flutter_benefm;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.inuker.bluetooth.library.utils.UUIDUtils.makeUUID;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanResult;

import com.zennomex.patient.DartSide;
import com.zenvemex.sdk.ecg.device.DevManager;

import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the ECG patch, played with Robolectric's BLE shadows. It advertises, accepts or
 * refuses the app's link (service 0xBF01: notify 0xBF02, write 0xBF03), sends notifications and
 * keeps every write.
 */
public final class EcgPatch {
    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    public final List<byte[]> writes = new CopyOnWriteArrayList<>();
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(makeUUID(0xBF02), PROPERTY_NOTIFY, 0);
    private final BluetoothGattService service = new BluetoothGattService(makeUUID(0xBF01), 0);
    private static final List<EcgPatch> playing = new ArrayList<>();

    /** Turns Bluetooth on; the app's next search finds the patch. */
    public EcgPatch(String address, String name) {
        playing.add(this);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        notify.addDescriptor(new BluetoothGattDescriptor(makeUUID(0x2902), PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(makeUUID(0xBF03), PROPERTY_WRITE, PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                writes.add(value.clone());
                return super.setValue(value);
            }
        });
    }

    /** Calls connect, accepts the link and returns the reply's resData. */
    public Object connect(DartSide dart) {
        DartSide.Reply reply = dart.send("flutter_benefm/method", "connect", null);
        shadowOf(awaitGatt()).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(device.getAddress());
        DartSide.waitFor(() -> notify.getDescriptors().get(0).getValue() != null, 5000);
        return resData(reply);
    }

    /** Waits for the reply and returns its resData. */
    public static Object resData(DartSide.Reply reply) {
        DartSide.waitFor(() -> reply.done, 5000);
        return ((Map<?, ?>) reply.value).get("resData");
    }

    /** Waits for the app's link and refuses it (133: GATT_ERROR). */
    public void refuse() {
        shadowOf(awaitGatt()).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
    }

    private BluetoothGatt awaitGatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        DartSide.waitFor(() -> !gatts.isEmpty(), 5000);
        return gatt = gatts.get(gatts.size() - 1);
    }

    /** Sends the bytes as one notification. */
    public void send(byte... value) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, value);
    }

    /** 0xAA 0xAA, command, length, payload, XOR of command, length and payload. */
    public static byte[] frame(int command, int... payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = frame[1] = (byte) 0xAA;
        frame[2] = (byte) command;
        frame[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 4] = (byte) payload[i];
        }
        for (int i = 2; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /** The whole frames written so far, put together from the writes. */
    public List<byte[]> frames() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        writes.forEach(all::writeBytes);
        byte[] bytes = all.toByteArray();
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0, end; i + 3 < bytes.length && (end = i + 5 + (bytes[i + 3] & 0xFF)) <= bytes.length; i = end) {
            frames.add(Arrays.copyOfRange(bytes, i, end));
        }
        return frames;
    }

    /** Waits for a frame with that command and returns the last one written. */
    public byte[] await(int command) {
        DartSide.waitFor(() -> frames().stream().anyMatch(f -> f[2] == (byte) command), 10000);
        return frames().stream().filter(f -> f[2] == (byte) command).reduce((first, last) -> last).get();
    }

    /** Ends a test once DevManager's set-up thread is over: links dropped, plugin closed. */
    public static void close(DartSide dart) {
        DartSide.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(DevManager.class.getName())), 5000);
        playing.stream().filter(patch -> patch.gatt != null)
                .forEach(patch -> shadowOf(patch.gatt).notifyDisconnection(patch.device.getAddress()));
        playing.clear();
        dart.call("flutter_benefm/method", "close", null);
    }
}
