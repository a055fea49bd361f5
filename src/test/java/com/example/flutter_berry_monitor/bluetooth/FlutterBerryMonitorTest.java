/*
 * Drives the berry monitor plugin through a played Dart side. Each test calls methods on the
 * method channel and waits for results on the event channel, while Robolectric's Bluetooth shadows
 * play the adapter, the discovery broadcasts and the monitor's socket. Events pile up in one list
 * per test, and event(type) picks the first one of a type, so each test asks for each type once.
 * The helpers at the end build frames byte by byte, so every test states the exact bytes the
 * monitor sends.
 */
package com.example.flutter_berry_monitor.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.zennomex.patient.DartSide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The berry monitor's jobs M1 to M8 and the rules of its frames, through the plugin as the app
 * attaches it; the monitor is played by Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterBerryMonitorTest {
    private static final String METHOD = "flutter_berry_monitor/method";
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The map a found monitor is reported as, both in the found event and in the device lists.
     */
    private static final Map<String, Object> BERRY = Map.of("name", "Berry", "address", ADDRESS);

    private DartSide dart;
    private List<Object> events;

    @Before
    public void setUp() {
        dart = DartSide.start();
        events = dart.listen("flutter_berry_monitor/event");
    }

    @After
    public void tearDown() {
        // Disconnecting first ends any link a test left open before the Dart side stops.
        dart.call(METHOD, "disconnect", null);
        dart.stop();
    }

    /** M1: start (10), the monitor found (8), stop with the list (9). */
    @Test
    public void scanReportsStartFoundDeviceAndStop() {
        assertEquals(true, call("startScan", null));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        scan();
        assertEquals(true, event(10));
        assertEquals(BERRY, event(8));
        assertEquals(List.of(BERRY), event(9));
        call("stopScan", null);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    /** M2: the list is that of the last scan. */
    @Test
    public void bluetoothDevicesAreThoseOfTheLastScan() {
        scan();
        assertEquals(List.of(BERRY), call("getBluetoothDevices", null));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Four events: start, found and stop from scan(), plus this second start; waiting for it
        // makes sure it was handled before the list is read again.
        DartSide.waitFor(() -> events.size() == 4, 5000);
        assertEquals(List.of(), call("getBluetoothDevices", null));
    }

    /** M3: connected (11), disconnected (12), a failed link (14), no address. */
    @Test
    public void connectDisconnectAndFailure() {
        // An argument map without an address gives false.
        assertEquals(false, call("connect", new HashMap<>()));
        connect(ADDRESS);
        assertEquals(true, call("isConnected", null));
        call("disconnect", null);
        assertEquals(true, event(12));
        assertEquals(false, call("isConnected", null));

        String other = "00:11:22:33:44:66";
        // This device throws on use, so connect still answers true but the failure arrives as
        // event 14.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(other))
                .setShouldThrowSecurityExceptions(true);
        assertEquals(true, call("connect", new HashMap<>(Map.of("address", other))));
        assertEquals(true, event(14));
        assertEquals(false, call("isConnected", null));
    }

    /** M4: the monitor's bytes come raw and parsed; its hanging up ends the link. */
    @Test
    public void monitorDataIsForwardedRawAndParsed() throws IOException {
        PipedOutputStream monitor = connect(ADDRESS).getInputStreamFeeder();
        // One frame of each type 1 to 8 in a single write, so the parser has to split them.
        byte[] data = concat(frame(1, numbers(80)), frame(2, numbers(98, 72)),
                frame(3, numbers(2048)), frame(4, numbers(75, 18)), frame(5, numbers(365)),
                frame(6, numbers(120, 93, 80, 3)), frame(7, "FW 1.0".getBytes()),
                frame(8, "HW 2.1".getBytes()));
        monitor.write(data);
        monitor.flush();
        // The raw event must carry all the bytes in one piece for this to hold.
        assertArrayEquals(data, (byte[]) event(13));
        assertEquals(80, event(0));
        assertEquals(Map.of("spo2", 98, "pulseRate", 72), event(1));
        assertEquals(2048, event(2));
        assertEquals(Map.of("heartRate", 75, "restRate", 18), event(3));
        // The temperature 365 arrives divided by ten.
        assertEquals(36.5, event(4));
        assertEquals(Map.of("high", 120, "mean", 93, "low", 80, "cuff", 3), event(5));
        assertEquals("FW 1.0", event(6));
        assertEquals("HW 2.1", event(7));

        // Closing the feeding pipe ends the socket's input.
        monitor.close();
        assertEquals(true, event(12));
        assertEquals(false, call("isConnected", null));
    }

    /** M5: bytes from Dart are parsed; no dat gives false. */
    @Test
    public void parseDataParsesBytesFromDart() {
        assertEquals(false, call("parseData", new HashMap<>()));
        // parseData answers true at once; the parsed value comes back as an event, not in the
        // reply.
        assertEquals(true, parse(frame(5, numbers(372))));
        assertEquals(37.2, event(4));
    }

    /** M6: the start and stop commands reach the monitor. */
    @Test
    public void nibpCommandsAreWrittenToTheMonitor() throws IOException {
        PipedInputStream monitor = connect(ADDRESS).getOutputStreamSink();
        assertEquals(true, call("nibpStart", null));
        call("nibpStop", null);
        // Start and stop are frames 0x10 and 0x11 with no payload; available() gives just these
        // bytes, since nothing else is written to the sink.
        assertArrayEquals(concat(frame(0x10, new byte[0]), frame(0x11, new byte[0])),
                monitor.readNBytes(monitor.available()));
    }

    /** M7: resetBlue switches off, then on again after 3 s. */
    @Test
    public void bluetoothIsSwitchedOffAndOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        call("disableBlue", null);
        assertFalse(adapter.isEnabled());
        call("enableBlue", null);
        assertTrue(adapter.isEnabled());
        // send does not wait for the reply, so the adapter can be checked while it is still off.
        DartSide.Reply reply = dart.send(METHOD, "resetBlue", null);
        assertFalse(adapter.isEnabled());
        // Up to 10 s, which covers the 3 s wait before Bluetooth is switched on again.
        DartSide.waitFor(() -> reply.done, 10_000);
        assertTrue(adapter.isEnabled());
    }

    /** M8 */
    @Test
    public void unknownMethodIsNotImplemented() {
        assertTrue(dart.call(METHOD, "nibpPause", null).notImplemented);
    }

    @Test
    public void frameSplitAcrossCallsIsJoined() {
        byte[] frame = frame(5, numbers(370));
        // The first three bytes end inside the header, so the parser must keep them until the rest
        // arrives.
        parse(Arrays.copyOf(frame, 3));
        parse(Arrays.copyOfRange(frame, 3, frame.length));
        assertEquals(37.0, event(4));
    }

    @Test
    public void bytesBeforeAFrameAndABadChecksumAreSkipped() {
        byte[] bad = frame(5, numbers(365));
        // Raising the last byte breaks the checksum.
        bad[bad.length - 1]++;
        // event(4) gives the first temperature, so 37.0 here shows that neither the leading bytes,
        // with their lone 0xA5, nor the bad frame produced one.
        parse(concat(new byte[] {0x00, (byte) 0xA5, 0x13}, bad, frame(5, numbers(370))));
        assertEquals(37.0, event(4));
    }

    @Test
    public void invalidSpO2ValuesReachDartAsMinusOne() {
        // The plugin turns these raw SpO2 and pulse values into -1.
        parse(frame(2, numbers(127, 255)));
        assertEquals(Map.of("spo2", -1, "pulseRate", -1), event(1));
    }

    private Object call(String method, Object arguments) {
        // Replies wrap their result in a map under resData; only that result is returned.
        return ((Map<?, ?>) dart.call(METHOD, method, arguments).value).get("resData");
    }

    private Object parse(byte[] dat) {
        return call("parseData", new HashMap<>(Map.of("dat", dat)));
    }

    /** Connects to the played monitor and gives the link's socket. */
    private ShadowBluetoothSocket connect(String address) {
        assertEquals(true, call("connect", new HashMap<>(Map.of("address", address))));
        assertEquals(true, event(11));
        // The shadow of the plugin's socket lets a test feed the monitor's input and read what the
        // plugin writes.
        return shadowOf(BTController.sDefault.mSocket);
    }

    /** Plays a discovery that finds the monitor. */
    private void scan() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Berry");
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Waiting for the stop event makes sure the whole discovery was handled before the test
        // goes on.
        event(9);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Waits for the first event of that type and gives its data. */
    private Object event(int type) {
        Object[] data = new Object[1];
        // peek stores the data of the event that findFirst stops at; the list only grows, so a
        // second event of a type is never reached.
        DartSide.waitFor(() -> events.stream()
                .map(event -> (Map<?, ?>) ((Map<?, ?>) event).get("resData"))
                .filter(event -> event.get("type").equals(type))
                .peek(event -> data[0] = event.get("data"))
                .findFirst().isPresent(), 5000);
        return data[0];
    }

    /** A frame as DataParser's class comment gives it. */
    private static byte[] frame(int type, byte[] payload) {
        // The checksum is the low byte of type + length + the signed payload bytes: type 5 with
        // 0x01 0x6D sums to 5 + 2 + 1 + 109 = 117.
        int sum = type + payload.length;
        for (byte b : payload) {
            sum += b;
        }
        // Header 0xA5 0x5A, then type and payload length, one byte each, so a payload is at most
        // 255 bytes.
        return concat(new byte[] {(byte) 0xA5, 0x5A, (byte) type, (byte) payload.length},
                payload, new byte[] {(byte) sum});
    }

    /** Unsigned 16-bit numbers, high byte first. */
    private static byte[] numbers(int... values) {
        byte[] bytes = new byte[2 * values.length];
        for (int i = 0; i < values.length; i++) {
            // 2048 becomes 0x08 0x00.
            bytes[2 * i] = (byte) (values[i] >> 8);
            bytes[2 * i + 1] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
