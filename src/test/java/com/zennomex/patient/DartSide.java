package com.zennomex.patient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts the app as Android does and plays the Dart side of the plugins' channels
 * through the engine's messenger, running the main looper while it waits.
 */
public final class DartSide {

    public final ActivityController<MainActivity> app;
    public final BinaryMessenger messenger;

    private DartSide(ActivityController<MainActivity> app) {
        this.app = app;
        this.messenger = app.get().getFlutterEngine().getDartExecutor();
    }

    public static DartSide start() {
        return new DartSide(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Closes the app, which detaches the plugins from the engine. */
    public void stop() {
        app.pause().stop().destroy();
    }

    /** Calls a method and waits for its reply. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = send(channel, method, arguments);
        waitFor(() -> reply.done, 10_000);
        return reply;
    }

    /** Calls a method without waiting for its reply. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    /** Listens to an event channel; the events arrive in the returned list. */
    public List<Object> listen(String channel) {
        List<Object> events = new CopyOnWriteArrayList<>();
        messenger.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.add("error " + errorCode);
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }

    /** Runs the main looper, with its clock following real time, until condition holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(10);
        }
    }

    /** Runs the main looper for about that many milliseconds of real and looper time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The reply of one method call. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }
}
