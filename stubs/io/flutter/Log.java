// Stand-in for the Flutter engine's io.flutter.Log (the engine is not served by any registry):
// hands the messages on to android.util.Log.
package io.flutter;

public final class Log {

    private Log() {
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
