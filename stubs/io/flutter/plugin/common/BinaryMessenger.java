// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry).
// There is no Dart VM and no codec: channels register their handlers here, and the Dart side (the
// example, the tests) calls them in-process with plain Java values.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    private final Map<String, Object> handlers = new HashMap<>();

    void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * What Dart's MethodChannel.invokeMethod does: the platform side answers through result, or
     * notImplemented when nothing handles the channel.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * What Dart's EventChannel.receiveBroadcastStream().listen does.
     */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onListen(arguments, events);
        }
    }

    /**
     * What cancelling that Dart subscription does.
     */
    public void cancel(String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onCancel(arguments);
        }
    }
}
