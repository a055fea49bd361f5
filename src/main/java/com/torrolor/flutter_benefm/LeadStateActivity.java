/*
 * Shows ten lead lines, each on or off, refreshed from each LeadStateData event that EventBus
 * delivers on the main thread while the activity is registered. Until the first event arrives,
 * each line reads "--".
 */
package com.torrolor.flutter_benefm;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvemex.sdk.ecg.device.model.LeadStateData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 导联状态实时显示界面: one line per lead, on or off, from the ten bits of LeadStateData (low bits 0
 * to 7, then high bits 0 and 1).
 */
public class LeadStateActivity extends Activity {

    /**
     * Index i shows lead i + 1.
     */
    private final TextView[] leadViews = new TextView[10];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("导联状态");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < leadViews.length; i++) {
            leadViews[i] = new TextView(this);
            leadViews[i].setText("导联" + (i + 1) + ": --");
            layout.addView(leadViews[i]);
        }
        setContentView(layout);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeadStateData(LeadStateData data) {
        for (int i = 0; i < leadViews.length; i++) {
            // Leads 1 to 8 come from bits 0 to 7 of low, and leads 9 and 10 from bits 0 and 1 of
            // high: low 0x05 and high 0x02 mark leads 1, 3 and 10 on.
            int bit = i < 8 ? (data.low >> i) & 1 : (data.high >> (i - 8)) & 1;
            leadViews[i].setText("导联" + (i + 1) + ": " + (bit == 1 ? "on" : "off"));
            leadViews[i].setTextColor(bit == 1 ? Color.rgb(0, 128, 0) : Color.RED);
        }
    }
}
