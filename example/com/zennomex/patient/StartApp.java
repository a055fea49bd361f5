package com.zennomex.patient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (Robolectric, this build's host) starts MainActivity, whose engine registers
 * the three plugins; then, as the Dart side, this calls a few methods of each plugin through the
 * engine's messenger and prints the replies and events. Run it with `mvn -B -q -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private BinaryMessenger dart;

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.listen("flutter_berry_monitor/event", null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                System.out.println("flutter_berry_monitor/event: " + event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("flutter_berry_monitor/event error: " + errorCode);
            }

            @Override
            public void endOfStream() {
            }
        });

        call("flutter_heart_listener/method", "getPairedDevices", null);
        call("flutter_heart_listener/method", "getConnectionState", null);
        call("flutter_benefm/method", "bindMac", map("mac", "C0:11:22:33:44:55"));
        call("flutter_benefm/method", "getBindMac", map());
        call("flutter_benefm/method", "isBindMac", map());
        // An SpO2 frame of the monitor: SpO2 98 %, pulse rate 72.
        call("flutter_berry_monitor/method", "parseData",
                map("dat", new byte[]{(byte) 0xA5, 0x5A, 0x02, 0x04, 0x00, 98, 0x00, 72, (byte) 0xB0}));
        call("flutter_berry_monitor/method", "isConnected", map());
        runMainLooper(500);
    }

    private void call(String channel, String method, Object arguments) {
        dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(channel + " " + method + ": " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(channel + " " + method + " error: " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(channel + " " + method + ": not implemented");
            }
        });
        runMainLooper(100);
    }

    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Replies and events are posted to the main thread; this lets it run. */
    private static void runMainLooper(long millis) {
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
