/*
 * Drives DevManager through the running app: DartSide starts it, an EcgPatch with an ECG name
 * connects, and frames sent from the patch must reach DevManager's listeners or the lead-state
 * EventBus event. Callbacks append to heard, and each test runs the looper until the expected
 * count arrives. The last test checks the connect reply when no ECG device is found and when the
 * link is refused.
 */
package com.zenvemex.sdk.ecg.device;

import static com.torrolor.flutter_benefm.EcgPatch.frame;
import static android.bluetooth.BluetoothAdapter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import com.torrolor.flutter_benefm.EcgPatch;
import com.zennomex.patient.DartSide;
import com.zenvemex.sdk.ecg.device.model.*;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevManagerTest {
    /**
     * Written by listener callbacks and by onLeadState and read by the waiting loops, so a
     * copy-on-write list lets one side add while the other iterates.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private DartSide dart;
    private EcgPatch patch;

    @After
    public void tearDown() {
        // Listeners set on the getInstance object are cleared so that a later test does not hear
        // this test's frames.
        DevManager manager = DevManager.getInstance();
        manager.setOnTempListener(null);
        manager.setOnOneKeyAlertListener(null);
        manager.setOnECGWaveDataListener(null);
        EventBus.getDefault().unregister(this);
        EcgPatch.close(dart);
        dart.stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeadState(LeadStateData lead) {
        heard.add("lead " + lead.low + " " + lead.high);
    }

    private void connect() {
        dart = DartSide.start();
        patch = new EcgPatch("E4:5F:01:00:00:02", "ECG-2");
        assertEquals(0, patch.connect(dart));
    }

    /** B12, with the lead state event that the screens receive */
    @Test
    public void temperatureOneKeyAlertAndLeadState() {
        connect();
        // The temperature frame 0xFC 0x6E 0x01 5 is expected as 366 and 5, because 0x6E + 0x01 *
        // 256 = 110 + 256 = 366.
        DevManager.getInstance().setOnTempListener(t -> heard.add("temp " + t.data + " " + t.data1));
        DevManager.getInstance().setOnOneKeyAlertListener(() -> heard.add("alert"));
        EventBus.getDefault().register(this);
        patch.send(frame(0xFC, 0x6E, 0x01, 5));
        patch.send(frame(0x1F));
        patch.send(frame(0x0E, 0x05, 0x02));
        DartSide.waitFor(() -> heard.size() == 3, 5000);
        assertEquals(List.of("temp 366 5", "alert", "lead 5 2"), heard);
    }

    /** An ECG frame split over notifications is put together; one with a wrong checksum is dropped. */
    @Test
    public void ecgFramesAreJoinedAndBadChecksumsDropped() {
        connect();
        DevManager.getInstance().setOnECGWaveDataListener(wave -> wave.forEach(sample -> heard.add(sample.channel + ":" + sample.value)));
        byte[] bad = frame(0x01, 0, 0x11, 0x11, 0x11);
        // Flipping the lowest bit of the final byte spoils the frame, so only the good frame's two
        // samples may appear.
        bad[bad.length - 1] ^= 1;
        patch.send(bad);
        byte[] good = frame(0x01, 0, 0x34, 0x5A, 0x10);
        // The good frame arrives in three notifications (bytes 0-2, bytes 3-5 and the rest), which
        // must be joined before it is decoded.
        patch.send(Arrays.copyOfRange(good, 0, 3));
        patch.send(Arrays.copyOfRange(good, 3, 6));
        patch.send(Arrays.copyOfRange(good, 6, good.length));
        DartSide.waitFor(() -> heard.size() >= 2, 5000);
        assertEquals(List.of("0:-716.0", "0:528.0"), heard);
    }

    /** A heart rate outside 30..300 is reported as -1. */
    @Test
    public void heartRateOutOfRangeIsMinusOne() {
        connect();
        DevManager.getInstance().setOnHrBatteryLevelListener(data -> heard.add(data.heartRate));
        // Read low byte first, 0x2D and 0x01 make 301, one above the 300 limit.
        patch.send(frame(0x0F, 0x2D, 0x01, 85));
        DartSide.waitFor(() -> heard.size() == 1, 5000);
        assertEquals(List.of(-1), heard);
    }

    /** With Bluetooth off it is turned on, then: no device named ECG gives -1, a refused link 1. */
    @Test
    public void connectRepliesNotFoundAndFailed() {
        dart = DartSide.start();
        var adapter = getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        DartSide.Reply reply = dart.send("flutter_benefm/method", "connect", null);
        // Sending connect alone has already turned Bluetooth on.
        assertTrue(adapter.isEnabled());
        new EcgPatch("E4:5F:01:00:00:03", "HR-3");
        // BluetoothClient's state receiver hands this STATE_ON broadcast to its state listeners.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, STATE_ON));
        DartSide.idle(10); // the search starts
        SystemClock.sleep(15_000); // under Robolectric: the clock moves on
        // Only a device named HR-3 is around, so no ECG device is found and the reply carries -1.
        assertEquals(-1, EcgPatch.resData(reply));

        EcgPatch patch = new EcgPatch("E4:5F:01:00:00:04", "ECG-4");
        reply = dart.send("flutter_benefm/method", "connect", null);
        patch.refuse();
        assertEquals(1, EcgPatch.resData(reply));
    }
}
