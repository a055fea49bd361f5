/*
 * Starts the app through DartSide and checks what MainActivity's start-up leaves behind: the push
 * configuration held by RongPushClient, and a first call to each of the three plugin method
 * channels.
 */
package com.zennomex.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.rong.push.RongPushClient;
import io.rong.push.pushconfig.PushConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private DartSide dart;

    @After
    public void tearDown() {
        // Each test assigns dart, so stopping it here closes the activity and detaches the plugins
        // before the next test runs.
        dart.stop();
    }

    /** A1: the push configuration is set and the three plugins answer on their channels. */
    @Test
    public void startSetsPushConfigAndRegistersThePlugins() {
        dart = DartSide.start();

        PushConfig config = RongPushClient.getPushConfig();
        assertTrue(config.isEnableHWPush());
        assertEquals("YOUR_MI_APP_ID", config.getMiAppId());
        assertEquals("YOUR_MI_APP_KEY", config.getMiAppKey());

        assertTrue(dart.call("flutter_heart_listener/method", "getPairedDevices", null).value instanceof java.util.List);
        Map<String, Object> args = new HashMap<>();
        // These two plugins reply with maps, so resCode and resData are read out of them.
        Map<?, ?> reply = (Map<?, ?>) dart.call("flutter_benefm/method", "isBindMac", args).value;
        assertEquals(0, reply.get("resCode"));
        reply = (Map<?, ?>) dart.call("flutter_berry_monitor/method", "isConnected", args).value;
        assertEquals(false, reply.get("resData"));
    }
}
