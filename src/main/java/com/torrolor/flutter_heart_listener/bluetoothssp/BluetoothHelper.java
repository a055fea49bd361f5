/*
 * Drives a Bluetooth serial device through the BluetoothSPP base. Callers queue command strings
 * with sendCmd, and one background thread started by the constructor takes them in order and sends
 * each one. That thread then polls the msgs deque that the receive listener fills and reports
 * results as numbered LocalEvent posts on EventBus. The connection and state listeners map
 * connecting to event 106 and failure, listening or idle to event 104. While real-time mode is on,
 * incoming data bypasses msgs and goes straight out as event 112, and sendCmd drops new commands
 * until the command thread leaves that mode.
 */
package com.torrolor.flutter_heart_listener.bluetoothssp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.torrolor.flutter_heart_listener.bean.BluetoothMsgTuple;
import com.torrolor.flutter_heart_listener.bean.FileBean;
import com.torrolor.flutter_heart_listener.tools.EventBus;
import com.torrolor.flutter_heart_listener.tools.LocalEvent;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class BluetoothHelper extends BluetoothSPP implements Runnable {

    /**
     * Holds the delayed task posted by testDevice; it is cleared by testDevice itself and by any
     * reply containing User.
     */
    private Handler mHandler = new Handler();
    /**
     * Command strings waiting for the command thread; they are taken one at a time, so a command's
     * whole exchange finishes before the next one starts.
     */
    private BlockingQueue<String> tasks = new LinkedBlockingDeque<String>();
    private BlockingQueue<Runnable> saveTask = new LinkedBlockingDeque<>();
    /**
     * Filled by the receive listener and read by the command thread, so it is a concurrent deque.
     */
    private final ConcurrentLinkedDeque<BluetoothMsgTuple> msgs = new ConcurrentLinkedDeque<>();

    //实时模式标志
    private volatile boolean realTimeMode = false;
    // Set by endRealTimeMode, so that a stop made before the command thread has switched real-time
    // mode on still ends it.
    private volatile boolean realTimeEndRequested = false;

    public BluetoothHelper(final Context context) {
        super(context);
        setupService();
        setBluetoothConnectionListener(new BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String name, String address) {
                Toast.makeText(context, "已连接设备" + name, Toast.LENGTH_SHORT).show();
                EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(106));
                autoConnect(name);
            }

            @Override
            public void onDeviceDisconnected() {
                Toast.makeText(context, "连接已断开", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDeviceConnectionFailed() {
                Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(104));
            }
        });
        setBluetoothStateListener(new BluetoothStateListener() {
            @Override
            public void onServiceStateChanged(int state) {
                // A connected service posts 106 and sends the login; listening or idle both post
                // 104, and other states post nothing.
                if (state == BluetoothService.STATE_CONNECTED) {
                    EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(106));
                    testDevice();
                } else if (state == BluetoothService.STATE_LISTEN || state == BluetoothService.STATE_NONE) {
                    EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(104));
                }
            }
        });
        setOnDataReceivedListener(new OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data, String message) {
                Log.d("mmsg", "onDataReceived ->" + message);
                // Reads the volatile flag on the receiving thread; in real-time mode every chunk,
                // text and bytes, goes out as event 112 and nothing is queued in msgs.
                if (realTimeMode) {
                    EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(112, 0, "", new BluetoothMsgTuple(message, data)));
                } else {
                    // Replies containing User cancel the pending handler task and are not queued;
                    // a reply that is a single digit after trimming, such as "2", is posted as
                    // event 108 with that digit and is not queued either.
                    if (message.trim().contains("User")) {
                        mHandler.removeCallbacksAndMessages(null);
                        return;
                    } else if (message.trim().matches("^\\d$")) {
                        //模式选择
                        EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(108, message.trim()));
                        return;
                    } else {
                        // Any other reply is kept in arrival order for the command thread to poll.
                        synchronized (msgs) {
                            msgs.add(new BluetoothMsgTuple(message, data));
                        }
                    }
                }
            }
        });

        // Starts the command thread in run(); its loop never exits, so each instance keeps one
        // such thread alive.
        new Thread(this).start();
        //save thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Runnable task = saveTask.take();
                        task.run();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    //进入测试模式
    private void testDevice() {
        // Clears earlier handler tasks, sends the login string and posts a 15 s delayed task that
        // a User reply cancels.
        mHandler.removeCallbacksAndMessages(null);
        send("UserLogin 0000", true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 15 * 1000);
    }

    //按了开始测试按钮
    public void startRealTimeMode(int mode) {
        // Cleared before queuing the start command; if left true from an earlier stop, the command
        // thread would leave real-time mode right after entering it.
        realTimeEndRequested = false;
        if (mode == 1)
            sendCmd("RealTimeStartHeart");
        else
            sendCmd("RealTimeStartLung");
    }

    //按了结束测试按钮
    public void endRealTimeMode() {
        // Only sets the flags. The command thread notices within 200 ms and sends RealTimeStop.
        realTimeEndRequested = true;
        if (realTimeMode) {
            realTimeMode = false;
        }
    }

    //添加事件命令
    public void sendCmd(final String cmd) {
        //实时模式不接受其他命令
        if (!realTimeMode) {
            // While real-time mode is on, the command is dropped rather than queued, so a start
            // request during a session has no effect.
            tasks.add(cmd);
        }
    }

    @Override
    public void run() {

        while (true) {
            try {

                // Blocks until a command is queued; an interrupt is caught at the bottom and the
                // loop waits again.
                String task = tasks.take();
                // Discards replies and buffered input left from earlier exchanges, so the polls
                // below count only answers to this command.
                msgs.clear();
                mChatService.clearBuffer();
                if (task.equals("FileList")) {
                    //获取文件列表操作
                    send("FileList", true);
                    // Polls once a second for up to 5 s and stops early once at least 7 replies
                    // have arrived.
                    int loop = 0;
                    while (loop++ < 5) {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        if (msgs.size() >= 7) break;
                    }
                    // Fewer than 7 replies posts event 107 with a null payload; otherwise each
                    // reply is fed to FileBean, which keeps only lines matching its pattern, and
                    // is removed from msgs.
                    if (msgs.size() < 7) {
                        EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(107, 0, "", null));
                    } else {
                        //文件存在
                        FileBean fileBean = new FileBean();
                        Iterator<BluetoothMsgTuple> it = msgs.iterator();
                        while (it.hasNext()) {
                            fileBean.append(it.next().msg);
                            it.remove();
                        }
                        EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(107, 0, "", fileBean));
                    }
                    // UPLOAD is sent after both outcomes.
                    send("UPLOAD", true);
                } else if (task.contains("DS88")) {
                    //上传任务 DS88数据任务 与其余任务分开
                    //每段格式为 命令=保存路径，以;分隔
                    String[] cmds = task.split(";");
                    // Puts the service in size-based reading for the whole batch; readByEnter
                    // after the loop returns it to line reading.
                    mChatService.readBySize(330794);
                    for (int i = 0; i < cmds.length; i++) {
                        msgs.clear();
                        String cmd[] = cmds[i].split("=");
                        send(cmd[0], true);
                        // Polls every 500 ms, at most 30 times, and ends when the count is nonzero
                        // and unchanged since the previous poll; e.g. counts 0, 12, 40, 40 stop at
                        // the fourth poll with loop at 4.
                        int loop = 0, quitLoop = 30;
                        int lastCount = 0;
                        while (loop++ < quitLoop) {
                            try {
                                TimeUnit.MILLISECONDS.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            if (msgs.size() != 0 && msgs.size() == lastCount) {
                                //数据量不再增长，接收结束
                                break;
                            }
                            lastCount = msgs.size();
                        }
                        //上传超时 默认失败了
                        if (loop >= quitLoop * 2 / 3) {
                            // quitLoop * 2 / 3 is 20, so a transfer that only settles at the
                            // twentieth poll (about 10 s) or never settles is posted as event 109
                            // with 0 and the path.
                            Log.d("mmsg", "timeout");
                            EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(109, 0, cmd[1]));
                        } else {
                            // Writes on this thread from a copy of msgs, so the file exists before
                            // event 109 with 1 is posted; a failed write posts 0.
                            SaveRunnable save = new SaveRunnable(new ArrayList<>(msgs), cmd[1]);
                            save.run();
                            EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(109, save.saved ? 1 : 0, cmd[1]));
                        }
                    }
                    //所有文件上传完毕
                    mChatService.readByEnter();
                    // Sent once after all segments, whether or not each save succeeded.
                    send("UPLOAD=1", true);
                } else if (task.equals("Clock")) {
                    //获取设备时钟
                    send("Clock", true);
                    // Waits up to 5 s for one reply; the first reply is popped and posted as event
                    // 110, or an empty string is posted if none came.
                    int loop = 0;
                    while (loop++ < 5) {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        if (msgs.size() >= 1) break;
                    }
                    if (msgs.size() >= 1) {
                        EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(110, msgs.pop().msg));
                    } else {
                        EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(110, ""));
                    }

                } else if (task.equals("ExitBt")) {
                    //退出蓝牙
                    send("ExitBt", true);
                } else if (task.contains("RealTimeStart")) {
                    //进入实时模式
                    if (task.contains("Heart")) {
                        Log.d("mmsg", "RealTimeStartHEART");
                        // The device command spells HEART or LUNG in capitals, unlike the queued
                        // task names.
                        send("RealTimeStartHEART", true);
                    } else {
                        Log.d("mmsg", "RealTimeStartLUNG");
                        send("RealTimeStartLUNG", true);
                    }
                    // Set only after the start is sent; from here the receive listener forwards
                    // data as event 112.
                    this.realTimeMode = true;
                    //使用定制的结束标志
                    mChatService.setCustomSplit("PCM_SYNC");
                    // Sleeps in 200 ms steps until endRealTimeMode clears realTimeMode or sets the
                    // request flag.
                    while (realTimeMode && !realTimeEndRequested) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Cleared before RealTimeStop is sent, so the reply and trailing data land in
                    // msgs rather than going out as event 112.
                    realTimeMode = false;
                    mChatService.readByEnter();
                    mChatService.clearBuffer();
                    //等待数据结束
                    send("RealTimeStop", true);
                    // For up to 5 s, each second drains msgs and clears the rest once a message
                    // containing END_OF_PCM is found.
                    int loop = 0;
                    while (loop++ < 5) {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        while (msgs.size() >= 1) {
                            BluetoothMsgTuple msgTuple = msgs.pop();
                            if (msgTuple.msg.contains("END_OF_PCM")) {
                                msgs.clear();
                                Log.d("mmsg", "stop real time mode success!");
                                break;
                            }
                        }
                    }
                } else if (task.contains("ClockSync")) {
                    //同步时钟 返回OK 或者 未响应异常
                    send(task, true);
                    // Waits up to 5 s; event 111 carries 1 only when the first reply is exactly
                    // OK, and 0 for any other reply or for none.
                    int loop = 0;
                    while (loop++ < 5) {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        if (msgs.size() >= 1) break;
                    }
                    if (msgs.size() >= 1) {
                        EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(111, msgs.pop().msg.equals("OK") ? 1 : 0));
                        msgs.clear();
                    } else {
                        EventBus.getDefault().postInOtherThread(LocalEvent.getEvent(111, 0));
                    }
                }
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Writes the raw bytes of each tuple to path in list order, replacing any existing file, and
     * records success in saved.
     */
    private static class SaveRunnable implements Runnable {

        String path;
        List<BluetoothMsgTuple> msgs;
        boolean saved;

        SaveRunnable(List<BluetoothMsgTuple> msgs, String path) {
            this.path = path;
            this.msgs = msgs;
        }

        @Override
        public void run() {
            BufferedOutputStream os = null;
            try {
                os = new BufferedOutputStream(new FileOutputStream(path));
                int size = 0;
                for (BluetoothMsgTuple tuple : msgs) {
                    os.write(tuple.byteMsg);
                    // size sums byte counts only for the log line below.
                    size += tuple.byteMsg.length;
                }
                Log.d("mmsg", "file write count = " + size);
                os.flush();
                os.close();
                saved = true;
            } catch (IOException e) {
                // Write errors are printed and leave saved false; run returns normally either way.
                e.printStackTrace();
            } finally {
                // Runs on every path, so an exception thrown before the close in the try block
                // still closes the file; errors from this close are swallowed.
                if (os != null) {
                    try {
                        os.close();
                        os = null;
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

}
