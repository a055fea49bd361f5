package com.torrolor.flutter_benefm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;

import com.zenvemex.sdk.ecg.device.DevManager;
import com.zenvemex.sdk.ecg.device.model.EcgWaveData;

import java.util.ArrayList;

/**
 * 心电数据实时显示界面: draws the ECG samples of channel 0 as they arrive from DevManager.
 */
public class EcgActivity extends Activity {

    WaveView waveView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("心电数据");
        waveView = new WaveView(this);
        setContentView(waveView);

        // Called off the main thread, so the samples are handed to the view on the UI thread.
        DevManager.getInstance().setOnECGWaveDataListener(wave -> runOnUiThread(() -> waveView.add(wave)));
    }

    @Override
    protected void onDestroy() {
        DevManager.getInstance().setOnECGWaveDataListener(null);
        super.onDestroy();
    }

    /**
     * Keeps the latest samples of channel 0 and draws them as one line, the newest at the right.
     */
    static class WaveView extends View {
        private static final int MAX_SAMPLES = 500;
        final ArrayList<Float> samples = new ArrayList<>();
        private final Paint paint = new Paint();

        WaveView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
        }

        void add(ArrayList<EcgWaveData> wave) {
            for (EcgWaveData data : wave) {
                if (data.channel == 0) {
                    samples.add(data.value);
                }
            }
            while (samples.size() > MAX_SAMPLES) {
                samples.remove(0);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Samples are centred at 0 and span -2048..2047.
            Path path = new Path();
            float step = (float) getWidth() / MAX_SAMPLES;
            for (int i = 0; i < samples.size(); i++) {
                float x = (MAX_SAMPLES - samples.size() + i) * step;
                float y = getHeight() / 2f - samples.get(i) * getHeight() / 4096f;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}
