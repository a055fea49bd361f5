// Stand-in for RongCloud's push client (no registry serves the push SDK): it registers with no push
// service; it keeps the configuration it was given and logs it.
package io.rong.push;

import android.util.Log;

import io.rong.push.pushconfig.PushConfig;

public class RongPushClient {

    private static PushConfig pushConfig;

    public static void setPushConfig(PushConfig config) {
        pushConfig = config;
        Log.i("RongPushClient", "setPushConfig " + config);
    }

    public static PushConfig getPushConfig() {
        return pushConfig;
    }
}
