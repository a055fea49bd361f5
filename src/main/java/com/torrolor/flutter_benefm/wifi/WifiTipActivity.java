/*
 * Builds a vertical form in code that reads and sets the WiFi link of a device through the
 * DevManager singleton. On creation it registers with EventBus and then asks for the current WiFi
 * state and name. The connect button sends SSID, password and a connect command, and the
 * disconnect button makes one call. Every reply comes back as a WifiCmdResponse frame, decoded on
 * the main thread into one of three text views by its command byte.
 */
package com.torrolor.flutter_benefm.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvemex.sdk.ecg.device.DevManager;
import com.zenvemex.sdk.ecg.device.model.WifiCmdResponse;

import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 绑定WiFi界面: shows the device's WiFi state and name, sends a new SSID and password and connects,
 * or disconnects, and shows the device's replies (commands 0xB0 to 0xB5).
 */
public class WifiTipActivity extends Activity {

    private TextView stateView;
    private TextView nameView;
    private TextView replyView;
    private EditText ssidEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("绑定WiFi");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        stateView = addText(layout, "WiFi状态: --");
        nameView = addText(layout, "当前WiFi: --");
        ssidEdit = new EditText(this);
        ssidEdit.setHint("WiFi名称");
        layout.addView(ssidEdit);
        passwordEdit = new EditText(this);
        passwordEdit.setHint("WiFi密码");
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordEdit);
        Button connectButton = new Button(this);
        connectButton.setText("连接");
        connectButton.setOnClickListener(v -> connect());
        layout.addView(connectButton);
        Button disconnectButton = new Button(this);
        disconnectButton.setText("断开");
        disconnectButton.setOnClickListener(v -> DevManager.getInstance().sendUnWifiConn());
        layout.addView(disconnectButton);
        replyView = addText(layout, "");
        setContentView(layout);

        // Registering before the two requests lets their replies, which only reach registered
        // subscribers, be shown.
        EventBus.getDefault().register(this);
        DevManager.getInstance().getWifiConn();
        DevManager.getInstance().getWifiName();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private TextView addText(LinearLayout layout, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        layout.addView(view);
        return view;
    }

    private void connect() {
        String ssid = ssidEdit.getText().toString();
        // An empty SSID stops here with a prompt; an empty password is still sent.
        if (TextUtils.isEmpty(ssid)) {
            Toast.makeText(this, "请输入WiFi名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // SSID and password are sent before the connect command, in that order.
        DevManager.getInstance().sendWifiSSID(ssid);
        DevManager.getInstance().sendWifiPass(passwordEdit.getText().toString());
        DevManager.getInstance().sendWifiConn();
    }

    /**
     * data is the whole frame: 0xAA 0xAA, command, length, payload, checksum.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiCmdResponse(WifiCmdResponse response) {
        byte[] data = response.data;
        // Bytes are signed in Java, so & 0xFF reads the length as 0 to 255.
        int length = data[3] & 0xFF;
        int command = data[2] & 0xFF;
        if (command == 0xB0) {
            // The first payload byte is shown as a signed decimal, so 0x01 shows "1"; with no
            // payload the state is left blank.
            stateView.setText("WiFi状态: " + (length > 0 ? data[4] : ""));
        } else if (command == 0xB5) {
            // The length bytes of payload starting at offset 4 are decoded as UTF-8 text.
            nameView.setText("当前WiFi: " + new String(data, 4, length, StandardCharsets.UTF_8));
        } else {
            // Other commands show their code in two-digit upper-case hex and the first payload
            // byte: command 0xB2 with payload 0x01 shows "0xB2: 1".
            replyView.setText(String.format("0x%02X: %s", command, length > 0 ? data[4] : ""));
        }
    }
}
