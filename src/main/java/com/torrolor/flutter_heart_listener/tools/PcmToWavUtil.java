/*
 * Copies a PCM file unchanged behind a 44-byte WAV header whose sizes come from the file's length.
 * The format fields come from the fixed constants, so any input is labelled 11025 Hz, mono, 16
 * bit, whatever it holds.
 */
package com.torrolor.flutter_heart_listener.tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps the raw PCM of realtime mode (11025 Hz, mono, 16 bit) in a WAV header.
 */
public class PcmToWavUtil {

    private static final int SAMPLE_RATE = 11025;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    public static void pcmToWav(String pcmPath, String wavPath) throws IOException {
        try (FileInputStream in = new FileInputStream(pcmPath);
             OutputStream out = new FileOutputStream(wavPath)) {
            // The size is read from the channel before any byte is copied, so the header can be
            // written first and the data then streamed in 8 KB pieces.
            long dataLength = in.getChannel().size();
            out.write(header(dataLength));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static byte[] header(long dataLength) {
        // With one channel of 16 bits, blockAlign is 2 bytes per frame and byteRate is 11025 × 2 =
        // 22050 bytes per second.
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        int byteRate = SAMPLE_RATE * blockAlign;
        byte[] header = new byte[44];
        putText(header, 0, "RIFF");
        // The RIFF size counts the 36 header bytes after this field plus the data; for 1000 bytes
        // of PCM it is 1036.
        putInt(header, 4, (int) (dataLength + 36));
        putText(header, 8, "WAVE");
        putText(header, 12, "fmt ");
        // 16 is the length of the fmt chunk's body, and format 1 below marks plain PCM.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, CHANNELS);
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, blockAlign);
        putShort(header, 34, BITS_PER_SAMPLE);
        putText(header, 36, "data");
        putInt(header, 40, (int) dataLength);
        return header;
    }

    /**
     * Each char is cut to its low byte, which is enough for the ASCII chunk names.
     */
    private static void putText(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    /**
     * Little-endian, as WAV needs: 22050 (0x5622) goes in as 0x22 0x56 0x00 0x00.
     */
    private static void putInt(byte[] target, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            target[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static void putShort(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }
}
