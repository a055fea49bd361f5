/*
 * Launches the Flutter host activity and, after super.onCreate, sets the Rong push config with
 * Huawei push on and Xiaomi push given an app id and key.
 */
package com.zennomex.patient;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.rong.push.RongPushClient;
import io.rong.push.pushconfig.PushConfig;

public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PushConfig.Builder builder = new PushConfig.Builder();//配置
        RongPushClient.setPushConfig(builder.enableHWPush(true).enableMiPush("YOUR_MI_APP_ID", "YOUR_MI_APP_KEY").build());
    }
}
