package com.example.flutter_berry_monitor.data;

/**
 * SKELETON: the monitor's frame parser.
 */
public class DataParser {

    public static final byte[] CMD_START_NIBP = new byte[0];
    public static final byte[] CMD_STOP_NIBP = new byte[0];

    public DataParser(onPackageReceivedListener listener) {
    }

    public void add(byte[] data) {
    }

    public void start() {
    }

    public void stop() {
    }

    public interface onPackageReceivedListener {
        void onSpO2WaveReceived(int spo2Wave);

        void onSpO2Received(SpO2 spo2);

        void onECGWaveReceived(int ecgWave);

        void onECGReceived(ECG ecg);

        void onTempReceived(Temp temp);

        void onNIBPReceived(NIBP nibp);

        void onFirmwareReceived(String firmware);

        void onHardwareReceived(String hardware);
    }
}
