/*
 * Runs a single Bluetooth LE link to an ECG device: it scans, connects, sends framed commands and
 * turns notification bytes into readings for the app's listeners. A call to connect either scans
 * or turns Bluetooth on. Each step then posts an EventBus event that the next subscriber method in
 * this class handles: a scan match leads to a connection, and a connection leads to the timed init
 * sequence in doInitCMD. Notification bytes run on one executor thread through handleNotify. It
 * rebuilds frames of the form AA AA type length payload xor and posts typed events, and the
 * subscribers pass these on to whichever listener is set. init(Context) has to run before
 * getInstance, because the singleton's construction and every BleClient call use the static
 * context. The bound address lives in the static bindMac field and in ACache under the key "mac".
 */
package com.zenvemex.sdk.ecg.device;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zenvemex.sdk.ecg.device.model.ChargingState;
import com.zenvemex.sdk.ecg.device.model.DeviceConnState;
import com.zenvemex.sdk.ecg.device.model.DeviceScannState;
import com.zenvemex.sdk.ecg.device.model.DeviceSwitchState;
import com.zenvemex.sdk.ecg.device.model.EcgData;
import com.zenvemex.sdk.ecg.device.model.EcgWaveData;
import com.zenvemex.sdk.ecg.device.model.FileNameResponse;
import com.zenvemex.sdk.ecg.device.model.HolterCmdRespose;
import com.zenvemex.sdk.ecg.device.model.HolterSyncResponse;
import com.zenvemex.sdk.ecg.device.model.HrBatteryLevelData;
import com.zenvemex.sdk.ecg.device.model.LeadStateData;
import com.zenvemex.sdk.ecg.device.model.OneKeyAlertResponse;
import com.zenvemex.sdk.ecg.device.model.TempData;
import com.zenvemex.sdk.ecg.device.model.UserInfoCmdResponse;
import com.zenvemex.sdk.ecg.device.model.WifiCmdResponse;
import com.inuker.bluetooth.library.BluetoothContext;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.inuker.bluetooth.library.utils.UUIDUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DevManager {
    /**
     * Sent as the channel-setting payload, and it also chooses the sample layout in
     * dataPackedConvert15. With the value 1, every 3-byte group yields two samples, and both go to
     * channel 0.
     */
    private static int CHANNEL_COUNT = 1;
    private static DevManager devManager;
    /**
     * Holds the device chosen by the current scan, at most one. When it is non-empty, the scan-end
     * callbacks skip the not-found event and onDeviceScannState may go on to connect.
     */
    private List<SearchResult> mSearchDevices = new ArrayList<>();
    /**
     * Every notification is parsed on this single thread, so frames are rebuilt in arrival order
     * and only one thread touches the parser fields below.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Holds the last lead number minus one. The init retry task sends leadIndex + 1 to restore
     * that lead after a reconnect. Its initial value of 1 means lead 2 is sent if
     * sendLeadSelectionCommand was never called.
     */
    private volatile int leadIndex = 1;
    private static Context mContext;
    private static String bindMac;
    private static Timer timer;
    private Timer initTimer;
    /**
     * Written on the executor thread when a 0x30 reply arrives and read on the init timer thread,
     * hence volatile.
     */
    private volatile boolean channelSettingAnswered = false;

    private OnECGWaveDataListener onECGWaveDataListener;
    private OnHrBatteryLevelDataListener onHrBatteryLevelListener;
    private OnTempListener onTempListener;
    private OnChargingStateListener onChargingStateListener;
    private OnDeviceConnStateListener onDeviceConnStateListener;
    private OnOneKeyAlertListener onOneKeyAlertListener;

    private DevManager() {
    }

    /**
     * Double-checked creation. The first call also registers the instance with EventBus and adds a
     * Bluetooth on/off listener, so both happen once per process. It reads mContext, so init must
     * come first.
     */
    public static DevManager getInstance() {
        if (devManager == null) {
            synchronized (DevManager.class) {
                if (devManager == null) {
                    devManager = new DevManager();
                    EventBus.getDefault().register(devManager);

                    // Turns adapter on/off changes into DeviceSwitchState events.
                    // onDeviceSwitchState starts a scan when the adapter turns on, and this
                    // finishes the connect() path after openBluetooth.
                    BleClient.getClient(mContext).registerBluetoothStateListener(new BluetoothStateListener() {
                        @Override
                        public void onBluetoothStateChanged(boolean openOrClosed) {
                            DeviceSwitchState event = new DeviceSwitchState();
                            if (openOrClosed) {
                                event.state = true;
                            } else {
                                event.state = false;
                            }
                            EventBus.getDefault().post(event);
                        }
                    });
                }
            }
        }
        return devManager;
    }

    /**
     * Stores the context and reloads the bound address from the cache. The address is null or
     * empty when nothing was bound, and then the scan accepts any device whose name starts with
     * "ECG".
     */
    public static void init(Context context) {
        mContext = context;
        BluetoothContext.set(context);
        bindMac = ACache.get(mContext).getAsString("mac");
    }

    /**
     * When the adapter is off, only openBluetooth runs here; the scan starts later through the
     * DeviceSwitchState event.
     */
    public void connect() {
        if (BleClient.getClient(mContext).isBluetoothOpened()) {
            getInstance().startScan();//开始搜索
        } else {
            BleClient.getClient(mContext).openBluetooth();//打开蓝牙
        }
    }

    /**
     * Runs on a new thread because it sleeps between writes. Each frame goes out in order: OS
     * setting, set time, then a timer that retries the channel setting until the device answers.
     */
    private void doInitCMD() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getInstance().sendOSSettingCommand((byte) 0x02);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getInstance().sendSetTimeCommand(System.currentTimeMillis());//发送时间
                // Cleared before the retry timer starts, so an answer left over from an earlier
                // connection cannot skip the channel step this time.
                getInstance().resetChannelSettingAnswered();

                // Cancels any timers from an earlier connection, so repeated connect events do not
                // stack several retry tasks.
                if (initTimer != null) {
                    initTimer.cancel();
                    initTimer = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                initTimer = new Timer();
                timer = new Timer();

                // Starts after 500 ms and repeats every 2500 ms. Each run resends the channel
                // setting until a 0x30 reply with a payload of 1..8 sets channelSettingAnswered.
                initTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getInstance().sendChannelSettingCommand((byte) CHANNEL_COUNT);//选择通道
                        // Only after the channel reply does it send the lead (restored from
                        // leadIndex), the user info when a 32-character ID is set, and the holter
                        // time query, with 500 ms gaps so the device gets them one at a time.
                        if (getInstance().isChannelSettingAnswered()) {
                            SystemClock.sleep(500);
                            getInstance().sendLeadSelectionCommand(leadIndex + 1);
                            SystemClock.sleep(500);
                            if (!TextUtils.isEmpty(userID) && userID.length() == 32) {
                                getInstance().sendHolterUserInfoCommand(userID);
                                SystemClock.sleep(500);
                            }
                            getInstance().getHolterTimeCommand();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Cancelling here stops the repeats, so the follow-up commands go out
                            // once per successful pass.
                            if (initTimer != null) {
                                initTimer.cancel();
                                initTimer = null;
                            }
                        }
                    }
                }, 500, 2500);
            }
        }.start();
    }

    /**
     * Set by setUserID and read on the init timer thread. Unless it has exactly 32 characters, the
     * init sequence skips the user-info step.
     */
    private String userID;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    private void closeTimer() {
        if (initTimer != null) {
            initTimer.cancel();
            initTimer = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private boolean isChannelSettingAnswered() {
        return channelSettingAnswered;
    }

    private void resetChannelSettingAnswered() {
        channelSettingAnswered = false;
    }

    /**
     * Keeps the address both in memory and in ACache under "mac", so init restores it in a later
     * process.
     */
    public synchronized void bindMac(String mac) {
        ACache.get(mContext).put("mac", mac);
        bindMac = mac;
    }

    public String getBindMac() {
        return bindMac;
    }

    /**
     * Checks the cached value, not the bindMac field. An empty string, as written by unBindMac,
     * counts as unbound.
     */
    public synchronized boolean isBindMac() {
        return !TextUtils.isEmpty(ACache.get(mContext).getAsString("mac"));
    }

    public synchronized void unBindMac() {
        ACache.get(mContext).put("mac", "");
    }

    /**
     * Clears the earlier result, then starts one Bluetooth LE search pass of 15000 ms. Matches
     * arrive in onDeviceFounded.
     */
    private synchronized void startScan() {
        mSearchDevices.clear();
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(15000, 1)
                .build();

        BleClient.getClient(mContext).search(request, searchResponse);

    }

    private SearchResponse searchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            BluetoothLog.w("MainActivity.onSearchStarted");
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            // With no bound address, the first device whose name starts with "ECG" is taken.
            // Otherwise only an exact address match is taken. The empty-list check lets only one
            // device per scan be posted.
            if (TextUtils.isEmpty(bindMac)) {
                if (mSearchDevices.size() == 0 && device != null && !TextUtils.isEmpty(device.getName()) && device.getName().startsWith("ECG")) {
                    mSearchDevices.add(device);

                    DeviceScannState event = new DeviceScannState();
                    event.mac = device.getAddress();
                    event.scannState = 2;
                    EventBus.getDefault().post(event);

                    // Stopping after a match ends the scan early. The list is then non-empty, so
                    // the stop and cancel callbacks post no not-found event.
                    getInstance().stopScan();
                }
            } else {
                if (mSearchDevices.size() == 0 && device != null && bindMac.equals(device.getAddress())) {
                    mSearchDevices.add(device);

                    DeviceScannState event = new DeviceScannState();
                    event.mac = device.getAddress();
                    event.scannState = 2;
                    EventBus.getDefault().post(event);

                    getInstance().stopScan();
                }
            }
        }

        @Override
        public void onSearchStopped() {
            Log.d("debug", "onSearchStopped: " + mSearchDevices.toString());
            // A scan that ends with no match posts state 1, and onDeviceScannState turns that into
            // onDeviceNotFound.
            if (mSearchDevices != null && mSearchDevices.size() == 0) {
                DeviceScannState event = new DeviceScannState();
                event.scannState = 1;
                EventBus.getDefault().post(event);
            }
        }

        @Override
        public void onSearchCanceled() {
            Log.d("debug", "onSearchCanceled: " + mSearchDevices.toString());
            if (mSearchDevices != null && mSearchDevices.size() == 0) {
                DeviceScannState event = new DeviceScannState();
                event.scannState = 1;
                EventBus.getDefault().post(event);
            }
        }
    };

    private synchronized void stopScan() {
        BleClient.getClient(mContext).stopSearch();
    }

    /**
     * mac is the device address taken from the scan event. Notifications arrive on characteristic
     * 0xBF02 of service 0xBF01, and writes go to 0xBF03.
     */
    private void connectDeviceWithReg(String mac) {
        // The status listener is registered before connect, so the connected status reaches
        // mConnectStatusListener and then the init sequence.
        if (TextUtils.isEmpty(mac))
            return;

        BleClient.getClient(mContext).registerConnectStatusListener(mac, mConnectStatusListener);
        BleClient.getClient(mContext).connect(mac, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                // A code of 0 is success. Only then is the notify subscription made, so a failed
                // connect leaves no notification handler.
                if (code == 0) {
                    BleClient.getClient(mContext).notify(mac,
                            UUIDUtils.makeUUID(0xBF01),
                            UUIDUtils.makeUUID(0xBF02), new BleNotifyResponse() {
                                @Override
                                public void onResponse(int code) {

                                }

                                @Override
                                public void onNotify(UUID service, UUID character, final byte[] value) {
                                    // The bytes go to the single executor, which keeps the parser
                                    // off the Bluetooth callback thread and keeps the order of
                                    // chunks.
                                    executorService.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleNotify(value);
                                        }
                                    });
                                }
                            });
                }
                BluetoothLog.v(String.format("profile:\n%s", data));
            }
        });
    }

    private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            // Locks connState, the same map getDeviceConnState locks. Each status change maps to
            // event state 2 (connected) or 1 (anything else).
            synchronized (connState) {
                DeviceConnState event = new DeviceConnState();
                event.mac = mac;
                // 16: connected
                if (status == 16) {
                    connState.put(mac, true);
                    event.connState = 2;
                } else {
                    connState.put(mac, false);
                    event.connState = 1;
                }
                EventBus.getDefault().post(event);
            }
        }
    };

    /**
     * Every frame in both directions starts with these two bytes.
     */
    private final byte HEAD_1 = -86;// 0xAA
    private final byte HEAD_2 = -86;// 0xAA

    /**
     * Parser state that lasts across notifications. A field stays null until its header byte has
     * been seen. head3Byte holds the frame type and head4Byte the payload length.
     */
    private Byte head1Byte = null;
    private Byte head2Byte = null;
    private Byte head3Byte = null;
    private Byte head4Byte = null;
    private int headLength = 4;
    /**
     * tempDataCount counts the bytes copied after the header. allDataCount is payload length plus
     * one checksum byte.
     */
    private int tempDataCount = 0;//已获得的onePack数
    private int allDataCount = 0;//onePack总数

    private byte[] onePack = null;

    /**
     * Rebuilds frames that may be split across notifications or packed several into one. For
     * example, the chunks AA AA 0F 03 and 48 00 5A 46 form one 8-byte frame: the header fills the
     * head fields, and then the four data bytes complete it.
     */
    private void handleNotify(byte bytes[]) {
        if (bytes == null)
            return;
        try {
            for (int i = 0; i < bytes.length; i++) {
                if (head1Byte != null && head2Byte != null && head3Byte != null && head4Byte != null) {
                    if (tempDataCount == 0) {
                        // Payload length plus the checksum byte; a length byte 0x03 gives 4, so
                        // onePack is 8 bytes long.
                        allDataCount = (head4Byte & 0xFF) + 1;
                        onePack = new byte[headLength + allDataCount];
                        onePack[0] = HEAD_1;
                        onePack[1] = HEAD_2;
                        onePack[2] = head3Byte;
                        onePack[3] = head4Byte;
                    }
                    int receiveCount = allDataCount - tempDataCount;//距离获得完整onePack还要多少数据
                    // Too few bytes remain, so it copies what is there and returns. The next
                    // notification resumes at offset headLength + tempDataCount.
                    if (bytes.length - i < receiveCount) {
                        System.arraycopy(bytes, i, onePack, headLength + tempDataCount, bytes.length - i);
                        tempDataCount += bytes.length - i;
                        return;
                    } else {
                        System.arraycopy(bytes, i, onePack, headLength + tempDataCount, receiveCount);
                        // Moves i to the last byte used, so the loop's i++ lands on the first byte
                        // after this frame and a second frame in the same chunk is parsed.
                        i += receiveCount - 1;
                        tempDataCount += receiveCount;
                    }
                    // The header state is reset before dispatch, so the following bytes start a
                    // new header search whatever this frame holds.
                    if (tempDataCount == allDataCount) {
                        tempDataCount = 0;
                        allDataCount = 0;
                        head1Byte = null;
                        head2Byte = null;
                        head3Byte = null;
                        head4Byte = null;
                        Log.d("onePack", "onNotify: " + ByteUtils.byteToString(onePack));

                        // A channel-setting reply carrying a channel count of 1..8 releases the
                        // init timer. Its checksum is not checked.
                        if (onePack[2] == 0x30) {
                            if (onePack[4] == 0x01 || onePack[4] == 0x02 || onePack[4] == 0x03 || onePack[4] == 0x04
                                    || onePack[4] == 0x05 || onePack[4] == 0x06 || onePack[4] == 0x07 || onePack[4] == 0x08) {
                                channelSettingAnswered = true;
                            }
                        }

                        // Types 0x01..0x08 carry ECG samples. The XOR check guards only this
                        // branch; a frame that fails it is dropped and no event is posted.
                        if (onePack[2] == 0x01 || onePack[2] == 0x02 || onePack[2] == 0x03 || onePack[2] == 0x04 ||
                                onePack[2] == 0x05 || onePack[2] == 0x06 || onePack[2] == 0x07 || onePack[2] == 0x08) {
                            //checksum correct
                            if (onePack[onePack.length - 1] == calculateXor(onePack)) {
                                // changeNumber turns the bytes into unsigned values first, so the
                                // nibble math in dataPackedConvert15 sees 0..255.
                                Map<Integer, ArrayList<Float>> maps = dataPackedConvert15(changeNumber(onePack));
                                EcgData event = new EcgData();
                                event.maps = maps;
                                EventBus.getDefault().post(event);
                            }
                        }

                        if (onePack[2] == 0x0F) {
                            // Little-endian 16-bit value. For bytes 48 00 the result is 72; a
                            // value outside 30..300 is reported as -1.
                            int heartRate = (onePack[4] & 0xff) + (onePack[5] & 0xff) * 256;
                            int battery = onePack[6] & 0xff;
                            if (heartRate > 300 || heartRate < 30)//校正心率
                                heartRate = -1;
                            HrBatteryLevelData event = new HrBatteryLevelData();
                            event.heartRate = heartRate;
                            event.batteryLevel = battery;
                            EventBus.getDefault().post(event);
                        }

                        // Payload bytes 4 and 5 form a little-endian 16-bit value, and byte 6 is
                        // passed on as is.
                        if ((onePack[2] & 0xFF) == 0xFC) {
                            int data = (onePack[4] & 0xff) + (onePack[5] & 0xff) * 256;
                            int data1 = onePack[6] & 0xff;
                            TempData event = new TempData();
                            event.data = data;
                            event.data1 = data1;
                            EventBus.getDefault().post(event);
                        }

                        if ((onePack[2] & 0xFF) == 0xFF) {
                            ChargingState event = new ChargingState();
                            event.state = onePack[4];
                            EventBus.getDefault().post(event);
                        }

                        if ((onePack[2] & 0xFF) == 0x0e) {
                            LeadStateData event = new LeadStateData();
                            event.low = onePack[4];
                            event.high = onePack[5];
                            EventBus.getDefault().post(event);
                        }
                        // The reply is posted whatever mode and mode1 hold; the nested checks have
                        // no effect.
                        if ((onePack[2] & 0xFF) == 0x50) {
                            HolterCmdRespose holterCmdRespose = new HolterCmdRespose();
                            holterCmdRespose.mode = onePack[4];
                            holterCmdRespose.mode1 = onePack[5];
                            if (holterCmdRespose.mode == 0x01) {
                                if (holterCmdRespose.mode1 == 0x01) {

                                } else if (holterCmdRespose.mode1 == 0x02) {

                                }
                            }
                            EventBus.getDefault().post(holterCmdRespose);
                        }

                        if ((onePack[2] & 0xFF) == 0x60) {
                            UserInfoCmdResponse event = new UserInfoCmdResponse();
                            EventBus.getDefault().post(event);
                        }

                        // Copies payload bytes 4..11 into the response; a payload shorter than 8
                        // throws and is caught below.
                        if ((onePack[2] & 0xFF) == 0x62) {//请求名称
                            FileNameResponse fileNameResponse = new FileNameResponse();
                            for (int k = 0; k < 8; k++) {
                                fileNameResponse.fileName[k] = onePack[k + 4];
                            }
                            EventBus.getDefault().post(fileNameResponse);
                        }

                        // Reply to getHolterTimeCommand: a mode byte, then hours, minutes and
                        // seconds as raw signed bytes.
                        if (onePack[2] == 0x51) {
                            HolterSyncResponse holterSyncResponse = new HolterSyncResponse();
                            holterSyncResponse.mode = onePack[4];
                            if (holterSyncResponse.mode == 0x02) {
                            }
                            holterSyncResponse.hours = onePack[5];
                            holterSyncResponse.minutes = onePack[6];
                            holterSyncResponse.sec = onePack[7];
                            EventBus.getDefault().post(holterSyncResponse);
                        }
                        // Replies to the Wi-Fi commands 0xB0..0xB5 pass on the whole frame, header
                        // and checksum included, for the receiver to decode.
                        if ((onePack[2] & 0xFF) == 0xb0 || (onePack[2] & 0xFF) == 0xb1 || (onePack[2] & 0xFF) == 0xb2
                                || (onePack[2] & 0xFF) == 0xb3 || (onePack[2] & 0xFF) == 0xb4 || (onePack[2] & 0xFF) == 0xb5) {
                            WifiCmdResponse response = new WifiCmdResponse();
                            response.data = onePack;
                            EventBus.getDefault().post(response);
                        }
                        if ((onePack[2] & 0xFF) == 0x0B || (onePack[2] & 0xFF) == 0x0C || (onePack[2] & 0xFF) == 0x0D) {

                        }
                        if ((onePack[2] & 0xFF) == 0x1f) {
                            OneKeyAlertResponse event = new OneKeyAlertResponse();
                            EventBus.getDefault().post(event);
                        }
                    }
                } else {
                    // Header search: an AA starts a candidate, and a non-AA right after it drops
                    // the candidate. Bytes before the first AA are skipped.
                    if (head1Byte == null && bytes[i] == HEAD_1) {
                        head1Byte = HEAD_1;
                    } else if (head2Byte == null && head1Byte != null && bytes[i] != HEAD_2) {
                        head1Byte = null;
                    } else if (head2Byte == null && head1Byte != null && bytes[i] == HEAD_2) {
                        head2Byte = HEAD_2;
                    } else if (head3Byte == null && head2Byte != null) {
                        head3Byte = bytes[i];
                    } else if (head3Byte != null) {
                        head4Byte = bytes[i];

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets unsigned frame bytes and drops the last one, the checksum. It returns null for null or
     * single-element input, otherwise a map with keys 0..7 in order. An exception is caught and
     * leaves the map as filled so far.
     */
    private Map<Integer, ArrayList<Float>> dataPackedConvert15(int[] indata) {
        if (indata == null) {
            return null;
        }
        int length = 0;
        if (indata.length <= 1) {
            return null;
        } else {
            length = indata.length - 1;
        }
        int[] data = new int[length];
        for (int i = 0; i < length; i++) {
            data[i] = indata[i];
        }
        Map<Integer, ArrayList<Float>> map = new LinkedHashMap<>();
        try {
            for (int k = 0; k < 8; k++) {
                map.put(k, new ArrayList<Float>());
            }


            // Bytes per sample group: 3 for two samples, or 6 for four samples when CHANNEL_COUNT is
            // 3 or 4.
            int c1c2 = 3;
            if (CHANNEL_COUNT == 4 || CHANNEL_COUNT == 3) {
                c1c2 = 6;
            }

            float tempC1 = 0;
            float tempC2 = 0;
            int channelIndex = 0;
            // Each group packs two 12-bit samples in 3 bytes: the low byte of A, then A's high
            // nibble with B's high nibble, then the low byte of B. Each sample is shifted by 2048
            // so that its mid-scale value is 0.
            for (int i = 0; i < length; i++) {
                int value = data[i + 5];
                switch (i % c1c2) {
                    case 0:
                        tempC1 = value;
                        break;
                    case 1:
                        // Example: the bytes 34 81 10 give A = 8*256 + 52 - 2048 = 52. tempC1
                        // becomes 1*256, so B = 256 + 16 - 2048 = -1776.
                        tempC2 = ((value & 240) >> 4) * 256 + tempC1;
                        map.get(0).add(tempC2 - 2048);
                        channelIndex++;
                        channelIndex = channelIndex % 8;
                        tempC1 = (value & 15) * 256;
                        break;
                    case 2:
                        tempC2 = tempC1 + value - 2048;
                        // With one channel, both samples of a group go to key 0. Otherwise the
                        // second goes to key 1.
                        if (CHANNEL_COUNT == 1) {
                            map.get(0).add(tempC2);
                        } else {
                            map.get(1).add(tempC2);
                        }
                        channelIndex++;
                        channelIndex = channelIndex % 8;
                        break;
                    // Cases 3..5 run only when c1c2 is 6, that is for 3 or 4 channels. They decode
                    // a second pair into keys 6 and 7, or the second sample into key 0 when there
                    // are 3 channels.
                    case 3:
                        tempC1 = value;
                        break;
                    case 4:
                        tempC2 = ((value & 240) >> 4) * 256 + tempC1;
                        map.get(6).add(tempC2 - 2048);
                        tempC1 = (value & 15) * 256;
                        break;
                    case 5:
                        tempC1 = tempC1 + (255 & value);
                        tempC2 = tempC1 - 2048;
                        if (CHANNEL_COUNT == 3) {
                            map.get(0).add(tempC2);
                        } else {
                            map.get(7).add(tempC2);
                        }
                        break;
                }
            }
        } catch (Exception e) {

        }
        return map;
    }

    //Convert byte array to unsigned byte array
    private int[] changeNumber(byte[] bytes) {
        int[] a = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            a[i] = bytes[i] & 0xFF;
        }
        return a;
    }

    /**
     * Stops scanning and the init timers, then disconnects the bound device if there is one. The
     * EventBus registration is restored first, so the state-1 event posted by closeDevice reaches
     * onDeviceConnState.
     */
    public void close() {
        if (!EventBus.getDefault().isRegistered(devManager)) {
            EventBus.getDefault().register(devManager);
        }
        stopScan();
        closeTimer();
        if (TextUtils.isEmpty(bindMac))
            return;
        closeDevice(bindMac);
    }

    public void setOnDeviceConnStateListener(OnDeviceConnStateListener listener) {
        this.onDeviceConnStateListener = listener;
    }

    /**
     * Runs on the main thread. A found device is connected after a 1000 ms delay, unless
     * getDeviceConnState already reports the bound address as connected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceScannState(final DeviceScannState event) {
        if (event.scannState == 2 && getInstance().mSearchDevices != null && getInstance().mSearchDevices.size() > 0) {
            // The Handler binds to the main looper because EventBus delivers this method on the
            // main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getInstance().getDeviceConnState()) {
                    } else {
                        // Connects to the scanned address; this may differ from bindMac when
                        // nothing was bound.
                        getInstance().connectDeviceWithReg(event.mac);
                    }
                }
            }, 1000);
        }
        if (event.scannState == 1) {
            if (onDeviceConnStateListener != null) {
                onDeviceConnStateListener.onDeviceNotFound();
            }
        }
    }

    /**
     * Turning Bluetooth on starts a new scan each time, not only after connect().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSwitchState(DeviceSwitchState event) {
        if (event.state) {
            Log.d("debug", "onDeviceSwitchState: 蓝牙已开启");
            getInstance().startScan();
        } else {
            Log.d("debug", "onDeviceSwitchState: 蓝牙已关闭");
        }
    }

    /**
     * Connection flags by address. A missing entry counts as not connected.
     */
    private Map<String, Boolean> connState = new HashMap<>();//mac ,true if conn

    /**
     * Every connected event restarts the whole init sequence, and closeDevice's state-1 event also
     * reaches the failure callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceConnState(DeviceConnState event) {
        if (event.connState == 2) {
            Log.d("debug", "连接成功:");
            if (onDeviceConnStateListener != null) {
                onDeviceConnStateListener.onDeviceConnSucc();
            }
            doInitCMD();
        }
        if (event.connState == 1) {
            Log.d("debug", "连接失败: ");
            if (onDeviceConnStateListener != null) {
                onDeviceConnStateListener.onDeviceConnFail();
            }
        }
    }

    public void setOnECGWaveDataListener(OnECGWaveDataListener listener) {
        onECGWaveDataListener = listener;
    }

    public void setOnHrBatteryLevelListener(OnHrBatteryLevelDataListener listener) {
        onHrBatteryLevelListener = listener;
    }

    public void setOnTempListener(OnTempListener listener) {
        onTempListener = listener;
    }

    public void setOnChargingStateListener(OnChargingStateListener listener) {
        onChargingStateListener = listener;
    }

    public void setOnOneKeyAlertListener(OnOneKeyAlertListener listener) {
        onOneKeyAlertListener = listener;
    }

    /**
     * BACKGROUND keeps the flattening off the main thread. It lists every sample as a (channel,
     * value) pair, channel 0 first, because the map is a LinkedHashMap filled in key order.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onECGWaveData(EcgData ecgData) {
        ArrayList<EcgWaveData> list = new ArrayList<>();

        for (int i : ecgData.maps.keySet()) {
            for (float f : ecgData.maps.get(i)) {
                list.add(new EcgWaveData(i, f));
            }
        }

        if (onECGWaveDataListener != null) {
            onECGWaveDataListener.onECGWaveData(list);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHRBatteryLevelData(HrBatteryLevelData data) {
        if (onHrBatteryLevelListener != null) {
            onHrBatteryLevelListener.onHrBatteryLevelData(data);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTempData(TempData data) {
        if (onTempListener != null) {
            onTempListener.onTempData(data);
        }
    }

    /**
     * Only a payload byte of 0x01 counts as charging; any other value reports not charging.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChargingState(ChargingState state) {
        if (onChargingStateListener != null) {
            if (state.state == 0x01) {
                onChargingStateListener.onChargingStateOn();
            } else {
                onChargingStateListener.onChargingStateOff();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOneKeyAlertResponse(OneKeyAlertResponse response) {
        if (onOneKeyAlertListener != null) {
            onOneKeyAlertListener.onOneKeyAlert();
        }
    }

    /**
     * Unregisters the status listener before disconnecting, then posts its own state-1 event, so
     * the disconnect is reported by this method.
     */
    private void closeDevice(String mac) {
        connState.put(mac, false);
        BleClient.getClient(mContext).unregisterConnectStatusListener(mac, mConnectStatusListener);
        BleClient.getClient(mContext).disconnect(mac);
        DeviceConnState event = new DeviceConnState();
        event.mac = mac;
        event.connState = 1;
        EventBus.getDefault().post(event);
    }

    /**
     * Looks only at the bound address. A device seen only through a scan without binding is not
     * checked here.
     */
    public synchronized boolean getDeviceConnState() {
        synchronized (connState) {
            if (connState.get(bindMac) != null && connState.get(bindMac)) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Writes in chunks of at most 20 bytes, with a 100 ms sleep after each full chunk. A 21-byte
     * frame goes out as 20 bytes, then 1 byte. It blocks, so callers run it off the main thread,
     * and it does nothing when no address is bound.
     */
    private void writeEMS(byte[] values) {
        if (TextUtils.isEmpty(bindMac))
            return;
        if (values.length <= 20) {
            getInstance().write(bindMac, values);
        } else {
            int num = 0;//value需要分包发送次数
            int SingleNum = 0;//单包长度
            int LastNum = 0;//最后一包长度
            num = values.length / 20;
            SingleNum = 20;
            LastNum = values.length % 20;
            for (int i = 0; i < num; i++) {
                byte[] SendNum = new byte[20];
                System.arraycopy(values, i * SingleNum, SendNum, 0, SingleNum);
                getInstance().write(bindMac, SendNum);
                SystemClock.sleep(100);
            }
            if (LastNum != 0) {
                byte[] LastByte = new byte[LastNum];
                System.arraycopy(values, num * SingleNum, LastByte, 0, LastNum);
                getInstance().write(bindMac, LastByte);
            }
        }
    }

    /**
     * XOR of every byte from the type through the last byte before the checksum, so the header and
     * the checksum slot are left out. For AA AA 40 01 02 it gives 0x40^0x01^0x02 = 0x43.
     */
    private byte calculateXor(byte values[]) {
        byte result = values[2];
        for (int i = 3; i < values.length - 1; i++) {
            result = (byte) (result ^ values[i]);
        }
        return result;
    }

    /**
     * Writes to characteristic 0xBF03 of service 0xBF01. The result code is ignored, so a failed
     * write goes unreported.
     */
    private void write(String mac, byte[] values) {
        BleClient.getClient(mContext).write(mac,
                UUIDUtils.makeUUID(0xBF01),
                UUIDUtils.makeUUID(0xBF03), values, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {

                    }
                });
    }

    /**
     * 设置操作系统
     */
    private void sendOSSettingCommand(byte s) {
        byte[] values = new byte[6];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = 0x40;
        values[3] = 0x01;
        values[4] = s;
        values[5] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 设配置是几通道
     */
    private void sendChannelSettingCommand(byte s) {
        byte[] values = new byte[6];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = 0x30;
        values[3] = 0x01;
        values[4] = s;
        values[5] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 获取硬件版本
     */
    private void sendVersion() {
        byte[] values = new byte[5];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = 0x16;
        values[3] = 0x00;
        values[4] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 设置动态心电上传的参数,包括用户ID和当前时间
     *
     * @param IDNumber 必须为32位字符
     */
    public void sendHolterUserInfoCommand(String IDNumber) {
        if (!TextUtils.isEmpty(IDNumber) && IDNumber.length() == 32) {
            byte[] values1 = new byte[21];
            values1[0] = HEAD_1;
            values1[1] = HEAD_2;
            values1[2] = 0x60;
            values1[3] = 0x10;
            byte[] numbers = ByteUtils.stringToBytes(IDNumber);
            Log.d("userId", "" + numbers.length);
            for (int i = 0; i < numbers.length; i++) {
                values1[i + 4] = numbers[i];
            }
            values1[values1.length - 1] = calculateXor(values1);
            getInstance().writeEMS(values1);

            SystemClock.sleep(1000);

            byte[] values2 = new byte[11];
            values2[0] = HEAD_1;
            values2[1] = HEAD_2;
            values2[2] = 0x61;
            values2[3] = 0x06;

            Date date = new Date(System.currentTimeMillis());
            // Date.getYear counts from 1900, so subtracting 100 gives years since 2000. getMonth
            // is zero-based, hence the +1.
            values2[4] = (byte) (date.getYear() - 100);
            values2[5] = (byte) (1 + date.getMonth());
            values2[6] = (byte) date.getDate();
            values2[7] = (byte) date.getHours();
            values2[8] = (byte) date.getMinutes();
            values2[9] = (byte) date.getSeconds();
            values2[10] = calculateXor(values2);
            getInstance().writeEMS(values2);
        }
    }

    /**
     * 获取wifi连接状态指令 0xB0
     */
    public void getWifiConn() {
        byte[] values = new byte[5];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = (byte) 0xB0;
        values[3] = 0x00;
        values[4] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 获取wifi的名称指令 0xB5
     */
    public void getWifiName() {
        byte[] values = new byte[5];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = (byte) 0xB5;
        values[3] = 0x00;
        values[4] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 设置wifi的名称指令 0xB1
     */
    public void sendWifiSSID(String SSID) {
        byte[] values = new byte[SSID.getBytes().length + 4 + 1];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = (byte) 0xB1;
        values[3] = (byte) SSID.getBytes().length;
        for (int i = 0; i < SSID.getBytes().length; i++) {
            values[i + 4] = SSID.getBytes()[i];
        }
        values[values.length - 1] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 设置wifi的密码 指令 0xB2
     */
    public void sendWifiPass(String wifiPsw) {
        byte[] values = new byte[wifiPsw.getBytes().length + 4 + 1];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = (byte) 0xB2;
        values[3] = (byte) wifiPsw.getBytes().length;
        for (int i = 0; i < wifiPsw.getBytes().length; i++) {
            values[i + 4] = wifiPsw.getBytes()[i];
        }
        values[values.length - 1] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * WIFI连接 0xB3
     */
    public void sendWifiConn() {
        byte[] values = new byte[5];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = (byte) 0xB3;
        values[3] = 0x00;
        values[4] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * WIFI断开连接 0xB4
     */
    public void sendUnWifiConn() {
        byte[] values = new byte[5];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = (byte) 0xB4;
        values[3] = 0x00;
        values[4] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 设置设置动态心电的长记时间 和结束时间
     *
     * @param pStartMinutes 开始的时间
     * @param pEndMinutes   结束的时间
     */
    public void sendHolterTimeCommand(int pStartMinutes, int pEndMinutes) {
        byte[] values = new byte[8];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = 0x50;
        values[3] = 0x03;
        values[4] = 0x01;
        values[5] = (byte) pEndMinutes;
        values[6] = (byte) pStartMinutes;
        values[7] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 设置动态心电的导联 12345678
     */
    public synchronized void sendLeadSelectionCommand(int i) {
        leadIndex = i - 1;
        byte[] values = new byte[9];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = 0x70;
        values[3] = 0x04;
        values[4] = (byte) i;
        values[5] = (byte) i;
        values[6] = (byte) i;
        values[7] = (byte) i;
        values[8] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 获取动态心电的时间
     */
    public void getHolterTimeCommand() {
        byte[] values = new byte[5];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = 0x51;
        values[3] = 0x00;
        values[4] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 获取文件名称
     */
    public void getFileNameCommand() {
        byte[] values = new byte[5];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = 0x62;
        values[3] = 0x00;
        values[4] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * 设置时间
     *
     * @param time 当前系统时间 System.currentTimeMillis()
     */
    public void sendSetTimeCommand(long time) {
        byte[] values = new byte[11];
        values[0] = HEAD_1;
        values[1] = HEAD_2;
        values[2] = 0x20;
        values[3] = 0x06;
        Date date = new Date(time);
        values[4] = (byte) (date.getYear() - 100);
        values[5] = (byte) (1 + date.getMonth());
        values[6] = (byte) date.getDate();
        values[7] = (byte) date.getHours();
        values[8] = (byte) date.getMinutes();
        values[9] = (byte) date.getSeconds();
        values[10] = calculateXor(values);
        getInstance().writeEMS(values);
    }

    /**
     * onDeviceNotFound fires when a scan ends without a match. The other two follow
     * DeviceConnState events, from the status listener or from closeDevice.
     */
    public interface OnDeviceConnStateListener {
        void onDeviceNotFound();

        void onDeviceConnSucc();

        void onDeviceConnFail();
    }

    public interface OnECGWaveDataListener {
        void onECGWaveData(ArrayList<EcgWaveData> wave);
    }

    public interface OnHrBatteryLevelDataListener {
        void onHrBatteryLevelData(HrBatteryLevelData hrBatteryLevelData);
    }

    public interface OnTempListener {
        void onTempData(TempData tempData);
    }

    public interface OnChargingStateListener {
        void onChargingStateOn();

        void onChargingStateOff();
    }

    public interface OnOneKeyAlertListener {
        void onOneKeyAlert();
    }
}
