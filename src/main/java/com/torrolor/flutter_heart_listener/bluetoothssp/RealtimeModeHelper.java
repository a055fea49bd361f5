/*
 * Plays live audio frames from the device and records them to disk as WAV files in the shared case
 * folder. onEvent writes the bytes of each type-112 event straight to an AudioTrack and queues the
 * same tuple. A background thread, started by the constructor, drains that queue in arrival order.
 * Marker tuples drive the saving: "heartStart" or "lungStart" opens a timestamped .pcm file, data
 * tuples are appended to it, and "stop" closes it, converts it with PcmToWavUtil and deletes the
 * .pcm. start and stop also tell BluetoothHelper to begin or end real-time mode, and onDestroy
 * ends the thread and releases the player.
 */
package com.torrolor.flutter_heart_listener.bluetoothssp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.torrolor.flutter_heart_listener.bean.BluetoothMsgTuple;
import com.torrolor.flutter_heart_listener.tools.EventBus;
import com.torrolor.flutter_heart_listener.tools.EventHandler;
import com.torrolor.flutter_heart_listener.tools.LocalEvent;
import com.torrolor.flutter_heart_listener.tools.PcmToWavUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class RealtimeModeHelper implements EventHandler, Runnable {
    // region Constants
    private static final int AUDIO_FREQUENCY = 11025;
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 单声道
    private static final int AUDIO_SAMP_BIT = AudioFormat.ENCODING_PCM_16BIT; // 16 bit
    // endregion
    private final Context mContext;
    private final BluetoothHelper mBluetoothHelper;

    // region Fields
    private AudioTrack audioTrack;
    private String caseName = ""; // 用于保存数据
    private String caseDir = "";
    private SimpleDateFormat dateFormatter;
    /**
     * Checked only at the top of the loop, so a thread blocked in take() exits only after one more
     * message, which onDestroy supplies. The loop goes on while a file is open or messages are
     * queued, so the stop marker that onDestroy adds is still reached.
     */
    private boolean running; // 线程开关，只有在 onDestroy 时才关闭
    /**
     * Shared by the event thread, which adds, and the save thread, which takes. As an unbounded
     * FIFO it keeps the markers in order with the data around them.
     */
    private BlockingQueue<BluetoothMsgTuple> saveTask;
    // endregion

    // region Constructor
    public RealtimeModeHelper(Context context, BluetoothHelper bluetoothHelper) {
        caseName = "";
        caseDir = "";
        dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        running = true;
        saveTask = new LinkedBlockingDeque<>();

        mContext = context;
        mBluetoothHelper = bluetoothHelper;

        setup();
    }
    // endregion

    // region AudioTrack
    private void setup() {
        // 监听蓝牙消息
        EventBus.getDefault().add(this);
        // 实例化 audioTrack
        int buffSize = AudioTrack.getMinBufferSize(AUDIO_FREQUENCY, AUDIO_CHANNEL, AUDIO_SAMP_BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_FREQUENCY, AUDIO_CHANNEL,
                AUDIO_SAMP_BIT, buffSize, AudioTrack.MODE_STREAM);

        // Copied once here, so a later change to the DownloadFileHelper fields does not move where
        // this helper saves.
        caseName = DownloadFileHelper.caseName;
        caseDir = DownloadFileHelper.caseDir;
        new File(caseDir).mkdirs(); // the case folder, for the .pcm and .WAV files

        // 启动子线程（用于保存）
        new Thread(this).start();
    }

    /**
     * 退出当前回调类
     */
    public void onDestroy() {
        // 终止子线程
        running = false;
        // 停止音频
        if (audioTrack != null) {
            // Stops before releasing. The null afterwards makes a second onDestroy skip this
            // block.
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

        // 触发子线程内停止保存语句
        saveTask.add(new BluetoothMsgTuple("stop", null));

        // 告知设备实时模式退出
        mBluetoothHelper.endRealTimeMode();
        // 停止蓝牙消息监听
        EventBus.getDefault().remove(this);
    }

    /**
     * 停止实时播放
     */
    public void stop() {
        // 停止音频播放
        audioTrack.stop();
        // 清空待处理事件
        saveTask.clear();
        // 触发子线程内停止保存语句
        saveTask.add(new BluetoothMsgTuple("stop", null));
        // 指令设备终止发送实时数据
        mBluetoothHelper.endRealTimeMode();
    }

    /**
     * 开始实时播放
     *
     * @param mode 1 心音，其他 肺音
     */
    public void start(int mode) {
        // Mode 1 queues "heartStart" and any other value queues "lungStart". The marker only picks
        // the _h_ or _l_ file-name prefix.
        if (mode == 1) {  // 心音
            audioTrack.play();
            saveTask.add(new BluetoothMsgTuple("heartStart", null));
        } else { // 肺音
            audioTrack.play();
            saveTask.add(new BluetoothMsgTuple("lungStart", null));
        }
        // 启动实时模式
        mBluetoothHelper.startRealTimeMode(mode);
    }

    @Override
    public void onEvent(LocalEvent event) {
        // Type 112 events carry audio frames. Playback happens at once on the calling thread,
        // while saving is left to the queue. run discards frames that arrive before a start
        // marker, because no file is open yet.
        if (event.getEventType() == 112) {
            BluetoothMsgTuple tuple = (BluetoothMsgTuple) event.getEventData();
            audioTrack.write(tuple.byteMsg, 0, tuple.byteMsg.length);
            saveTask.add(tuple);
        }
    }
    // endregion

    // region ReadData(handled in another thread)
    @Override
    public void run() {
        BufferedOutputStream bos = null;
        String pcmPath = "";

        // The loop keeps going while running is set, a file is open or messages remain. This lets
        // the stop marker queued by onDestroy still close and convert the current file.
        while (running || bos != null || !saveTask.isEmpty()) {
            BluetoothMsgTuple tuple = null;
            try {
                tuple = saveTask.take();

                if (tuple == null) {
                    continue;
                }

                if (tuple.msg.equals("heartStart")) { // 开始保存心音
                    // Produces a name such as caseDir/1_h_20210208121212.pcm. The timestamp has
                    // one-second resolution.
                    pcmPath = this.caseDir + File.separator + this.caseName + "_h_"
                            + this.dateFormatter.format(new Date()) + ".pcm";
                    bos = new BufferedOutputStream(new FileOutputStream(pcmPath));
                } else if (tuple.msg.equals("lungStart")) {
                    pcmPath = caseDir + File.separator + caseName + "_l_"
                            + dateFormatter.format(new Date()) + ".pcm"; // 生成文件名
                    bos = new BufferedOutputStream(new FileOutputStream(pcmPath));
                } else if (tuple.msg.equals("stop")) { // 停止保存
                    if (bos != null) {
                        try {
                            bos.flush();
                            bos.close();
                            bos = null;

                            // 将pcm数据转换成wav
                            String wavPath = pcmPath.replace("pcm", "WAV");
                            PcmToWavUtil.pcmToWav(pcmPath, wavPath);

                            // The delete runs only after the conversion returns, so an exception
                            // from the conversion leaves the .pcm in place.
                            File pcmFile = new File(pcmPath);
                            pcmFile.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Data tuples are written only while a file is open. Each write is flushed, so
                    // the file on disk keeps up with the stream.
                    if (bos != null) { // 保存PCM数据
                        try {
                            bos.write(tuple.byteMsg);
                            bos.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (InterruptedException | IOException e) {
                // 忽略本条消息，继续处理下一条
            }
        }
    }
    // endregion
}
