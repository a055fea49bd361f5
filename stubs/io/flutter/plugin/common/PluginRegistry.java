// Stand-in for the Flutter engine's PluginRegistry of the old embedding (the engine is not served
// by any registry): only the Registrar that the plugins' registerWith methods take.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {

    interface Registrar {
        Context context();

        BinaryMessenger messenger();
    }
}
