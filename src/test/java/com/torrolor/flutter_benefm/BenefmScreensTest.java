package com.torrolor.flutter_benefm;

import static com.torrolor.flutter_benefm.EcgPatch.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrolor.flutter_benefm.wifi.WifiTipActivity;
import com.zennomex.patient.DartSide;
import com.zenvemex.sdk.ecg.device.DevManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** B8 to B11: each push method opens its screen, which the connected patch feeds. */
@RunWith(RobolectricTestRunner.class)
public class BenefmScreensTest {
    private DartSide dart;
    private EcgPatch patch;
    private ActivityController<? extends Activity> screen;

    @Before
    public void connectThePatch() {
        dart = DartSide.start();
        dart.call("flutter_benefm/method", "bindMac", new HashMap<>(Map.of("mac", FlutterBenefmPluginTest.MAC)));
        patch = new EcgPatch(FlutterBenefmPluginTest.MAC, "ECG-1");
        assertEquals(0, patch.connect(dart));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        EcgPatch.close(dart);
        dart.stop();
    }

    /** Calls the push method, which replies, and starts the screen it asks for, as Android does. */
    private <T extends Activity> T open(String method, Class<T> type) {
        assertEquals(Map.of("resCode", 0), dart.call("flutter_benefm/method", method, null).value);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        return controller.get();
    }

    /** The text view on screen whose text or hint starts with text. */
    private TextView view(String text) {
        return find(screen.get().getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && (((TextView) view).getText().toString().startsWith(text)
                || String.valueOf(((TextView) view).getHint()).startsWith(text))) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void shows(String text) {
        DartSide.waitFor(() -> view(text) != null, 5000);
    }

    /** B8 */
    @Test
    public void ecgViewShowsTheSamples() {
        EcgActivity ecg = open("pushToEcgView", EcgActivity.class);
        patch.send(frame(0x01, 0, 0x34, 0x5A, 0x10));
        DartSide.waitFor(() -> ecg.waveView.samples.size() == 2, 5000);
        assertEquals(List.of(-716f, 528f), ecg.waveView.samples);
        screen.destroy();
        screen = null;
        assertNull(ReflectionHelpers.getField(DevManager.getInstance(), "onECGWaveDataListener"));
    }

    /** B9: low bits 0 to 7, then high bits 0 and 1. */
    @Test
    public void leadStateShowsEachLead() {
        open("pushToLeadState", LeadStateActivity.class);
        patch.send(frame(0x0E, 0b10100101, 0b10));
        shows("导联10: on");
        String[] states = {"on", "off", "on", "off", "off", "on", "off", "on", "off", "on"};
        for (int i = 0; i < 10; i++) {
            assertTrue(view("导联" + (i + 1) + ": " + states[i]) != null);
        }
    }

    /** B10 */
    @Test
    public void wifiScreenReadsSendsAndShowsReplies() {
        open("pushToWifi", WifiTipActivity.class);
        patch.await(0xB0);
        patch.await(0xB5);
        patch.send(frame(0xB0, 1));
        patch.send(frame(0xB5, 'H', 'o', 'm', 'e'));
        shows("WiFi状态: 1");
        shows("当前WiFi: Home");

        view("连接").performClick();
        assertEquals("请输入WiFi名称", ShadowToast.getTextOfLatestToast());
        view("WiFi名称").setText("Lab");
        view("WiFi密码").setText("pw");
        view("连接").performClick();
        assertArrayEquals(frame(0xB1, 'L', 'a', 'b'), patch.await(0xB1));
        assertArrayEquals(frame(0xB2, 'p', 'w'), patch.await(0xB2));
        assertArrayEquals(frame(0xB3), patch.await(0xB3));
        view("断开").performClick();
        assertArrayEquals(frame(0xB4), patch.await(0xB4));
        patch.send(frame(0xB3, 1));
        shows("0xB3: 1");
    }

    /** B11 */
    @Test
    public void holterScreenSendsCommandsAndShowsReplies() {
        open("pushToHolter", HolterActivity.class);
        view("开始时间").setText("10");
        view("结束时间").setText("300");
        view("设置记录时间").performClick();
        assertArrayEquals(frame(0x50, 1, 300, 10), patch.await(0x50));
        view("获取Holter时间").performClick();
        assertArrayEquals(frame(0x51), patch.await(0x51));
        view("获取文件名").performClick();
        assertArrayEquals(frame(0x62), patch.await(0x62));
        view("5").performClick();
        assertArrayEquals(frame(0x70, 5, 5, 5, 5), patch.await(0x70));

        patch.send(frame(0x50, 1, 1));
        patch.send(frame(0x51, 2, 10, 20, 30));
        patch.send(frame(0x62, '2', '0', '2', '1', '0', '2', '0', '8'));
        shows("记录时间回复: 1 1");
        shows("Holter时间: 2 10:20:30");
        shows("文件名: 20210208");
    }
}
