package com.example.flutter_berry_monitor.data;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Turns the bytes that the monitor sends into readings, on a thread of its own.
 *
 * <p>Frame format, the same in both directions:
 * <pre>
 *   0xA5 0x5A | type | length | payload (length bytes) | checksum
 * </pre>
 * length is the payload's byte count (0 to 255); checksum is the low byte of the sum of type,
 * length and every payload byte. Numbers in a payload are unsigned 16-bit, high byte first.
 *
 * <p>From the monitor:
 * <pre>
 *   0x01 SpO2 wave    1 number: the sample
 *   0x02 SpO2         2 numbers: SpO2 (%), pulse rate (bpm); SpO2.SPO2_INVALID (127) and
 *                     SpO2.PULSE_RATE_INVALID (255) mean no reading
 *   0x03 ECG wave     1 number: the sample
 *   0x04 ECG          2 numbers: heart rate (bpm), respiration rate (breaths/min)
 *   0x05 temperature  1 number: tenths of a degree Celsius (365 is 36.5)
 *   0x06 NIBP         4 numbers: high, mean, low and cuff pressure (mmHg)
 *   0x07 firmware     version text, ASCII
 *   0x08 hardware     version text, ASCII
 * </pre>
 * To the monitor, with no payload: 0x10 starts a blood pressure measurement, 0x11 stops it.
 *
 * <p>A frame may arrive split across several add() calls. Bytes before a frame's start are
 * skipped; so is a frame with a wrong checksum (the search for a start goes on from its second
 * byte), and a frame of an unknown type or whose length does not fit its type.
 */
public class DataParser {

    private static final byte START_1 = (byte) 0xA5;
    private static final byte START_2 = 0x5A;

    /** Payload length of each numeric type, 0x01 to 0x06, at index type. */
    private static final int[] LENGTHS = {0, 2, 4, 2, 4, 2, 8};

    public static final byte[] CMD_START_NIBP = {START_1, START_2, 0x10, 0x00, 0x10};
    public static final byte[] CMD_STOP_NIBP = {START_1, START_2, 0x11, 0x00, 0x11};

    private final onPackageReceivedListener mListener;
    private final BlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();
    private Thread mThread;
    /** Bytes received and not yet parsed: the start of a frame still arriving. */
    private byte[] mBuffer = new byte[0];

    public DataParser(onPackageReceivedListener listener) {
        mListener = listener;
    }

    /**
     * Queues bytes for parsing; may be called from any thread.
     */
    public void add(byte[] data) {
        mQueue.add(data);
    }

    /**
     * Starts the parsing thread; the listener is called on it.
     */
    public void start() {
        mThread = new Thread(() -> {
            try {
                while (true) {
                    parse(mQueue.take());
                }
            } catch (InterruptedException e) {
                // stop() ends the thread.
            }
        }, "DataParser");
        mThread.start();
    }

    public void stop() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    private void parse(byte[] data) {
        byte[] buf = Arrays.copyOf(mBuffer, mBuffer.length + data.length);
        System.arraycopy(data, 0, buf, mBuffer.length, data.length);
        int i = 0;
        while (true) {
            while (i + 1 < buf.length && (buf[i] != START_1 || buf[i + 1] != START_2)) {
                i++;
            }
            if (i + 4 > buf.length) {
                break;
            }
            int end = i + 4 + (buf[i + 3] & 0xFF);
            if (end >= buf.length) {
                break;
            }
            int sum = 0;
            for (int j = i + 2; j < end; j++) {
                sum += buf[j];
            }
            if ((byte) sum == buf[end]) {
                dispatch(buf[i + 2] & 0xFF, Arrays.copyOfRange(buf, i + 4, end));
                i = end + 1;
            } else {
                i++;
            }
        }
        mBuffer = Arrays.copyOfRange(buf, i, buf.length);
    }

    private void dispatch(int type, byte[] payload) {
        if (type < LENGTHS.length && payload.length != LENGTHS[type]) {
            return;
        }
        switch (type) {
            case 0x01:
                mListener.onSpO2WaveReceived(number(payload, 0));
                break;
            case 0x02:
                mListener.onSpO2Received(new SpO2(number(payload, 0), number(payload, 1)));
                break;
            case 0x03:
                mListener.onECGWaveReceived(number(payload, 0));
                break;
            case 0x04:
                mListener.onECGReceived(new ECG(number(payload, 0), number(payload, 1)));
                break;
            case 0x05:
                mListener.onTempReceived(new Temp(number(payload, 0) / 10.0));
                break;
            case 0x06:
                mListener.onNIBPReceived(new NIBP(number(payload, 0), number(payload, 1),
                        number(payload, 2), number(payload, 3)));
                break;
            case 0x07:
                mListener.onFirmwareReceived(new String(payload, StandardCharsets.US_ASCII));
                break;
            case 0x08:
                mListener.onHardwareReceived(new String(payload, StandardCharsets.US_ASCII));
                break;
            default:
                break;
        }
    }

    /** The index-th unsigned 16-bit number of the payload. */
    private static int number(byte[] payload, int index) {
        return (payload[2 * index] & 0xFF) << 8 | payload[2 * index + 1] & 0xFF;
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
