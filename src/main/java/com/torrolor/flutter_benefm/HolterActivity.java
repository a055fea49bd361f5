/*
 * Builds a vertical form in code for a Holter recorder, reached through the DevManager singleton.
 * It has two number fields with a button that sends start and end minutes, buttons that ask for
 * the Holter time and the file name, and a row of eight radio buttons that send the chosen lead.
 * Each click calls DevManager directly and returns at once. The device's replies arrive later as
 * EventBus events, which the three subscriber methods write into the text view under the matching
 * button.
 */
package com.torrolor.flutter_benefm;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvemex.sdk.ecg.device.DevManager;
import com.zenvemex.sdk.ecg.device.model.FileNameResponse;
import com.zenvemex.sdk.ecg.device.model.HolterCmdRespose;
import com.zenvemex.sdk.ecg.device.model.HolterSyncResponse;

import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holter界面: sets the recording's start and end minutes, asks for the Holter time and the file
 * name, chooses the lead (1 to 8), and shows the device's replies.
 */
public class HolterActivity extends Activity {

    private EditText startEdit;
    private EditText endEdit;
    private TextView cmdView;
    private TextView holterTimeView;
    private TextView fileNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Holter");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        startEdit = addNumber(layout, "开始时间(分钟)");
        endEdit = addNumber(layout, "结束时间(分钟)");
        Button timeButton = addButton(layout, "设置记录时间");
        timeButton.setOnClickListener(v -> sendTime());
        cmdView = addText(layout);
        Button holterTimeButton = addButton(layout, "获取Holter时间");
        holterTimeButton.setOnClickListener(v -> DevManager.getInstance().getHolterTimeCommand());
        holterTimeView = addText(layout);
        Button fileNameButton = addButton(layout, "获取文件名");
        fileNameButton.setOnClickListener(v -> DevManager.getInstance().getFileNameCommand());
        fileNameView = addText(layout);
        RadioGroup leadGroup = new RadioGroup(this);
        leadGroup.setOrientation(RadioGroup.HORIZONTAL);
        for (int lead = 1; lead <= 8; lead++) {
            RadioButton button = new RadioButton(this);
            // The button's id is its lead number, so the checkedId the group reports below is 1 to
            // 8 and goes to the device unchanged.
            button.setId(lead);
            button.setText(String.valueOf(lead));
            leadGroup.addView(button);
        }
        leadGroup.setOnCheckedChangeListener((group, lead) -> DevManager.getInstance().sendLeadSelectionCommand(lead));
        addText(layout).setText("导联");
        layout.addView(leadGroup);
        setContentView(layout);
        // This is registered last, after every view field is set, because the subscriber methods
        // write into those views. Replies are only delivered while the activity is registered.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops EventBus from calling into a destroyed activity and from
        // keeping a reference to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private EditText addNumber(LinearLayout layout, String hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(edit);
        return edit;
    }

    private Button addButton(LinearLayout layout, String text) {
        Button button = new Button(this);
        button.setText(text);
        layout.addView(button);
        return button;
    }

    private TextView addText(LinearLayout layout) {
        TextView view = new TextView(this);
        layout.addView(view);
        return view;
    }

    private void sendTime() {
        try {
            // An empty field throws NumberFormatException, as does a number beyond int's range;
            // the catch then shows a prompt and sends nothing. Start and end are not checked
            // against each other.
            int start = Integer.parseInt(startEdit.getText().toString());
            int end = Integer.parseInt(endEdit.getText().toString());
            DevManager.getInstance().sendHolterTimeCommand(start, end);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入开始和结束时间", Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHolterCmdRespose(HolterCmdRespose response) {
        cmdView.setText("记录时间回复: " + response.mode + " " + response.mode1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHolterSyncResponse(HolterSyncResponse response) {
        // Hours, minutes and seconds are zero-padded to two digits: mode 1, hours 9, minutes 5 and
        // sec 30 show as "Holter时间: 1 09:05:30".
        holterTimeView.setText(String.format("Holter时间: %d %02d:%02d:%02d", response.mode, response.hours, response.minutes, response.sec));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileNameResponse(FileNameResponse response) {
        // The name arrives as raw bytes; trim() drops leading and trailing characters up to the
        // space, NUL padding included.
        fileNameView.setText("文件名: " + new String(response.fileName, StandardCharsets.US_ASCII).trim());
    }
}
