// Stand-in for the Flutter engine (not served by any registry). It runs no Dart: it holds the
// messenger that the Dart side calls in-process, and the plugins registered into it.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {

    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger));
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /**
     * The messenger of the Dart side.
     */
    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    public void destroy() {
        plugins.removeAll();
    }
}
