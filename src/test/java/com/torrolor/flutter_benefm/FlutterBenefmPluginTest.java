package com.torrolor.flutter_benefm;

import static com.torrolor.flutter_benefm.EcgPatch.frame;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.zennomex.patient.DartSide;
import com.zenvemex.sdk.ecg.device.DevManager;
import com.zenvemex.sdk.ecg.device.model.HrBatteryLevelData;

import java.util.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterBenefmPluginTest {
    static final String MAC = "E4:5F:01:00:00:01";
    static final String USER = "0123456789ABCDEF0123456789ABCDEF";
    static final byte[] USER_FRAME = frame(0x60, 1, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF, 1, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF);
    private DartSide dart;

    @After
    public void tearDown() {
        EcgPatch.close(dart);
        dart.stop();
    }

    private Object call(String method, String... keyAndValue) {
        HashMap<String, String> arguments = new HashMap<>(keyAndValue.length > 0 ? Map.of(keyAndValue[0], keyAndValue[1]) : Map.of());
        Map<?, ?> reply = (Map<?, ?>) dart.call("flutter_benefm/method", method, arguments).value;
        assertEquals(0, reply.get("resCode"));
        return reply.get("resData");
    }

    private static Map<String, Object> event(Object data) {
        return Map.of("resCode", 0, "resData", data);
    }

    /** A time frame, within a minute of now. */
    private static void assertTime(int command, byte[] f) {
        assertArrayEquals(frame(command, f[4], f[5], f[6], f[7], f[8], f[9]), f);
        long sent = new Date(f[4] + 100, f[5] - 1, f[6], f[7], f[8], f[9]).getTime();
        assertTrue(Math.abs(sent - System.currentTimeMillis()) < 60_000);
    }

    /** B1 */
    @Test
    public void boundMacIsReadBackAfterARestart() {
        dart = DartSide.start();
        assertEquals(false, call("bindMac"));
        assertEquals(true, call("bindMac", "mac", MAC));
        dart.stop();
        dart = DartSide.start();
        assertEquals(true, call("isBindMac"));
        assertEquals(MAC, call("getBindMac"));
        call("unBindMac");
        assertEquals(false, call("isBindMac"));
        dart.stop();
        dart = DartSide.start();
        assertEquals("", call("getBindMac"));
    }

    /** B2 */
    @Test
    public void userIdIsSentInTheSetUp() {
        dart = DartSide.start();
        assertEquals(false, call("setUserID"));
        assertEquals(true, call("setUserID", "userId", USER));
        call("bindMac", "mac", MAC);
        EcgPatch patch = new EcgPatch(MAC, "ECG-1");
        assertEquals(0, patch.connect(dart));
        patch.await(0x30);
        patch.send(frame(0x30, 1));
        assertArrayEquals(USER_FRAME, patch.await(0x60));
    }

    /** B3: the bound address is found whatever its name, then set up in order. */
    @Test
    public void connectFindsTheBoundPatchAndSetsItUp() {
        dart = DartSide.start();
        call("setUserID", "userId", "");
        call("bindMac", "mac", MAC);
        DevManager.getInstance().sendLeadSelectionCommand(3); // the lead the set-up restores
        EcgPatch patch = new EcgPatch(MAC, "HOLTER");
        assertEquals(0, patch.connect(dart));
        patch.await(0x30);
        patch.send(frame(0x30, 1));
        patch.await(0x51);
        List<byte[]> frames = patch.frames();
        assertTime(0x20, frames.remove(1));
        assertArrayEquals(new byte[][] {frame(0x40, 2), frame(0x30, 1), frame(0x30, 1), frame(0x70, 3, 3, 3, 3), frame(0x51)},
                frames.toArray());
    }

    /** B4 */
    @Test
    public void connStateIsTrueWhileTheBoundPatchIsLinked() {
        dart = DartSide.start();
        call("bindMac", "mac", MAC);
        EcgPatch patch = new EcgPatch(MAC, "ECG-1");
        assertEquals(0, patch.connect(dart));
        assertEquals(true, call("getDeviceConnState"));
        shadowOf(patch.gatt).notifyDisconnection(MAC);
        DartSide.idle(10);
        assertEquals(false, call("getDeviceConnState"));
    }

    /** B5: close ends a search (connect replies -1) and the link. */
    @Test
    public void closeEndsTheSearchAndTheLink() {
        dart = DartSide.start();
        EcgPatch patch = new EcgPatch(MAC, "HR-1"); // not taken while no address is bound
        DartSide.Reply searching = dart.send("flutter_benefm/method", "connect", null);
        call("close");
        assertEquals(-1, EcgPatch.resData(searching));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        call("bindMac", "mac", MAC);
        assertEquals(0, patch.connect(dart));
        call("close");
        assertTrue(shadowOf(patch.gatt).isClosed());
    }

    /** B6 */
    @Test
    public void holterUserInfoSendsTheIdThenTheTime() {
        dart = DartSide.start();
        call("bindMac", "mac", MAC);
        EcgPatch patch = new EcgPatch(MAC, "ECG-1");
        assertEquals(0, patch.connect(dart));
        patch.await(0x30);
        assertEquals(false, call("sendHolterUserInfoCommand"));
        assertEquals(true, call("sendHolterUserInfoCommand", "userId", USER));
        assertArrayEquals(USER_FRAME, patch.await(0x60));
        assertTime(0x61, patch.await(0x61));
    }

    /** B7 */
    @Test
    public void batteryStreamCarriesHeartRateBatteryAndCharging() {
        dart = DartSide.start();
        List<Object> events = dart.listen("flutter_benefm/battery");
        EcgPatch patch = new EcgPatch(MAC, "ECG-1");
        assertEquals(0, patch.connect(dart));
        patch.send(frame(0x0F, 72, 0, 85));
        patch.send(frame(0xFF, 1));
        patch.send(frame(0xFF, 0));
        DartSide.waitFor(() -> events.size() == 3, 5000);
        assertEquals(List.of(event(Map.of("type", 0, "heartRate", 72, "batteryLevel", 85)),
                event(Map.of("type", 1, "chargeStatus", true)), event(Map.of("type", 1, "chargeStatus", false))), events);
    }

    /** B7 when Dart cancels the stream while a heart rate is on its way. */
    @Test
    public void cancellingTheBatteryStreamWhileAnEventIsPostedIsSafe() {
        dart = DartSide.start();
        dart.listen("flutter_benefm/battery");
        EventBus.getDefault().post(new HrBatteryLevelData()); // as the parser does; the send is posted
        dart.messenger.cancel("flutter_benefm/battery", null);
        DartSide.idle(50);
    }

    /** B13 */
    @Test
    public void unknownMethodIsNotImplemented() {
        dart = DartSide.start();
        assertTrue(dart.call("flutter_benefm/method", "reboot", null).notImplemented);
    }
}
