/*
 * Connects a Bluetooth device to Flutter. Dart calls arrive on the method channel and are turned
 * into text commands or helper calls, and most are answered at once. The device's answers come
 * back later on the local event bus as LocalEvent objects, which onEvent turns into JSON strings
 * and pushes over the event channel. onAttachedToEngine builds the helpers, registers both
 * channels and the bus listener, and starts the Bluetooth service; onDetachedFromEngine removes
 * the listener and the channel handlers and releases the helpers. Device answers that arrive while
 * no Dart listener is attached are dropped, and the realtime calls do nothing until initRealtime
 * has run.
 */
package com.torrolor.flutter_heart_listener;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.torrolor.flutter_heart_listener.bean.FileBean;
import com.torrolor.flutter_heart_listener.bluetoothssp.BluetoothDevices;
import com.torrolor.flutter_heart_listener.bluetoothssp.BluetoothHelper;
import com.torrolor.flutter_heart_listener.bluetoothssp.BluetoothService;
import com.torrolor.flutter_heart_listener.bluetoothssp.DownloadFileHelper;
import com.torrolor.flutter_heart_listener.bluetoothssp.RealtimeModeHelper;
import com.torrolor.flutter_heart_listener.tools.EventBus;
import com.torrolor.flutter_heart_listener.tools.EventHandler;
import com.torrolor.flutter_heart_listener.tools.LocalEvent;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts in three roles: Flutter plugin lifecycle, method-call handler, and EventBus listener. All
 * three share the helper and channel fields below.
 */
public class FlutterHeartListenerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventHandler {

    /**
     * Prefix for every log line from this class, so the plugin's logs can be filtered together.
     */
    private static String TAG = "| HeartListener | Flutter | Android | ";

    private Context mContext;
    private BluetoothDevices mBluetoothDevices;
    private BluetoothHelper mBluetoothHelper;
    /**
     * Built around the same BluetoothHelper that connect() uses, so downloads go over the
     * connection that is already open.
     */
    private DownloadFileHelper mDownloadFileHelper;
    /**
     * Stays null until initRealtime is called. Every realtime method checks it, so start or stop
     * before init still replies with success but does nothing.
     */
    private RealtimeModeHelper mRealtimeModeHelper;

    private MethodChannel channel;
    private EventChannel eventChannel;
    /**
     * Set by onListen and cleared by onCancel; dispatch reads it to decide whether an event can be
     * sent.
     */
    private EventChannel.EventSink events;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Delegates to the shared setup, which the older registerWith entry point also uses.
        onAttachedToEngine(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
    }

    @SuppressWarnings("deprecation")
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final FlutterHeartListenerPlugin instance = new FlutterHeartListenerPlugin();
        // Creates an instance and runs the same setup as the newer embedding path.
        instance.onAttachedToEngine(registrar.context(), registrar.messenger());
    }

    private void onAttachedToEngine(Context context, BinaryMessenger binaryMessenger) {
        mContext = context;
        mBluetoothDevices = new BluetoothDevices(mContext);
        mBluetoothHelper = new BluetoothHelper(mContext);
        // Must come after the BluetoothHelper is created, because the download helper is given
        // that helper.
        mDownloadFileHelper = new DownloadFileHelper(mContext, mBluetoothHelper);

        // These channel names must match the strings used on the Dart side, or calls and events
        // will not connect.
        channel = new MethodChannel(binaryMessenger, "flutter_heart_listener/method");
        channel.setMethodCallHandler(this);

        eventChannel = new EventChannel(binaryMessenger, "flutter_heart_listener/events");
        eventChannel.setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        Log.i(TAG, "eventChannel onListen arguments " + arguments + " events " + events);
                        // Stores the sink that dispatch writes to; a later onListen replaces any
                        // earlier sink.
                        FlutterHeartListenerPlugin.this.events = events;
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        Log.i(TAG, "eventChannel onCancel arguments " + arguments);
                        FlutterHeartListenerPlugin.this.events = null;
                    }
                });

        // 添加事件监听
        EventBus.getDefault().add(this);

        // 开启蓝牙
        if (!mBluetoothHelper.isBluetoothEnabled()) {
            mBluetoothHelper.enable();
        }
        // 启动蓝牙服务
        mBluetoothHelper.startService(false);

    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Leaves the bus first, so no event arrives while the fields below are being cleared.
        EventBus.getDefault().remove(this);
        // The realtime helper exists only if initRealtime was called and disposeRealtime has not
        // run since.
        if (mRealtimeModeHelper != null) {
            mRealtimeModeHelper.onDestroy();
            mRealtimeModeHelper = null;
        }
        // The devices helper gets onDestroy before its reference is dropped; the BluetoothHelper
        // reference is only cleared.
        mBluetoothDevices.onDestroy();
        mContext = null;
        mBluetoothDevices = null;
        mBluetoothHelper = null;
        // Handlers are detached before the channel fields are nulled, so Flutter stops routing
        // calls and stream events to this instance.
        channel.setMethodCallHandler(null);
        channel = null;
        eventChannel.setStreamHandler(null);
        eventChannel = null;
        events = null;
    }

    //region 主动调用

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Method names are matched exactly, and an unknown name gets notImplemented. Most branches
        // reply with an empty string at once, because the device's answer arrives later as an
        // event.
        if (call.method.equals("getPairedDevices")) {
            getPairedDevices(call, result);
        } else if (call.method.equals("scan")) {
            scan(call, result);
        } else if (call.method.equals("connect")) {
            connect(call, result);
        } else if (call.method.equals("getConnectionState")) {
            getConnectionState(call, result);
        } else if (call.method.equals("currentTime")) {
            currentTime(call, result);
        } else if (call.method.equals("syncTime")) {
            syncTime(call, result);
        } else if (call.method.equals("files")) {
            files(call, result);
        } else if (call.method.equals("downloadFiles")) {
            downloadFiles(call, result);
        } else if (call.method.equals("initRealtime")) {
            initRealtime(call, result);
        } else if (call.method.equals("disposeRealtime")) {
            disposeRealtime(call, result);
        } else if (call.method.equals("startRealtime")) {
            startRealtime(call, result);
        } else if (call.method.equals("stopRealtime")) {
            stopRealtime(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * 搜索已配对设备
     */
    private void getPairedDevices(MethodCall call, MethodChannel.Result result) {
        // Each bonded device becomes a map holding name and address, giving Dart a list of plain
        // maps that the standard codec can carry.
        Set<BluetoothDevice> bondedDevices = mBluetoothDevices.getBondedDevices();
        ArrayList<HashMap<String, Object>> devices = new ArrayList<>();
        for (BluetoothDevice device :
                bondedDevices) {
            devices.add(new HashMap<String, Object>() {
                {
                    put("name", device.getName());
                    put("address", device.getAddress());
                }
            });
        }

        result.success(devices);
    }

    /**
     * 搜索设备
     */
    private void scan(MethodCall call, MethodChannel.Result result) {
        // Discovery results are not returned here; the reply is an empty string as soon as
        // discovery is requested.
        mBluetoothDevices.doDiscovery();
        result.success("");
    }

    /**
     * 连接设备
     */
    private void connect(MethodCall call, MethodChannel.Result result) {
        // name is read only for logging; address alone selects the device to connect to.
        String address = call.argument("address");
        String name = call.argument("name");
        // A missing address is reported with error code 5005, and no connection is attempted.
        if (address == null) {
            result.error("5005", "参数 address 为空", null);
            return;
        }
        Log.d(TAG, "address: " + address);
        Log.d(TAG, "name: " + name);
        mBluetoothHelper.connect(address);
        result.success("");
    }

    /**
     * 获取连接状态
     */
    private void getConnectionState(MethodCall call, MethodChannel.Result result) {
        // Translates the service's numeric state into one of four names that Dart can compare.
        int state = mBluetoothHelper.getServiceState();
        switch (state) {
            case BluetoothService.STATE_CONNECTED:
                result.success("STATE_CONNECTED");
                break;
            case BluetoothService.STATE_CONNECTING:
                result.success("STATE_CONNECTING");
                break;
            case BluetoothService.STATE_LISTEN:
                result.success("STATE_LISTEN");
                break;
            case BluetoothService.STATE_NONE:
                result.success("STATE_NONE");
                break;
        }
    }

    /**
     * 当前时间
     */
    private void currentTime(MethodCall call, MethodChannel.Result result) {
        // The time comes back later as event type 110, which is sent to Dart as receiveTime.
        mBluetoothHelper.sendCmd("Clock");
        result.success("");
    }

    /**
     * 同步时间
     */
    private void syncTime(MethodCall call, MethodChannel.Result result) {
        // Sends local time as "ClockSync=yyyy-MM-dd HH:mm:ss" with 24-hour hours, so the value
        // after '=' is always 19 characters of ASCII digits, whatever the phone's locale.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The device's reply arrives as event type 111 and is sent as asyncTime, with success true
        // only when its value is 1.
        mBluetoothHelper.sendCmd("ClockSync=" + date);
        result.success("");
    }

    /**
     * 获取文件列表
     */
    private void files(MethodCall call, MethodChannel.Result result) {
        // The list arrives later as event type 107 carrying a FileBean, which is forwarded through
        // Events.receiveFiles.
        mBluetoothHelper.sendCmd("FileList");
        result.success("");
    }

    /**
     * 下载文件
     */
    private void downloadFiles(MethodCall call, MethodChannel.Result result) {
        // items is passed on without checks, and whatever downloadFiles returns becomes the reply;
        // download progress arrives later as event type 108.
        ArrayList items = call.argument("items");
        result.success(mDownloadFileHelper.downloadFiles(items));
    }

    /**
     * 准备实时模式
     */
    private void initRealtime(MethodCall call, MethodChannel.Result result) {
        // Builds a new helper tied to the shared BluetoothHelper and stores it in the field that
        // the other realtime methods check.
        mRealtimeModeHelper = new RealtimeModeHelper(mContext, mBluetoothHelper);
        result.success("");
    }

    /**
     * 释放实时模式
     */
    private void disposeRealtime(MethodCall call, MethodChannel.Result result) {
        // onDestroy runs before the reference is cleared, so a second dispose call does nothing.
        if (mRealtimeModeHelper != null) {
            mRealtimeModeHelper.onDestroy();
            mRealtimeModeHelper = null;
        }

        result.success("");
    }

    /**
     * 开始实时模式
     */
    private void startRealtime(MethodCall call, MethodChannel.Result result) {
        if (mRealtimeModeHelper != null) {
            // mode is passed on as received, and is null if Dart sent no "mode" argument.
            Integer mode = call.argument("mode");
            mRealtimeModeHelper.start(mode);
        }
        result.success("");
    }

    /**
     * 停止实时模式
     */
    private void stopRealtime(MethodCall call, MethodChannel.Result result) {
        if (mRealtimeModeHelper != null) {
            // stop keeps the helper, so startRealtime can run again without another initRealtime.
            mRealtimeModeHelper.stop();
        }
        result.success("");
    }

    //endregion

    //region 被动调用

    @Override
    public void onEvent(LocalEvent event) {
        Log.d(TAG, "onEvent: " + event.toString());
        Log.d(TAG, "getEventType: " + event.getEventType());
        Log.d(TAG, "getEventMsg: " + event.getEventMsg());

        // Only these eight event types are forwarded; any other type is logged above and then
        // dropped.
        if (event.getEventType() == 104) {
            // 未连接
            dispatch(Events.linkError());
        } else if (event.getEventType() == 106) {
            // 已连接
            dispatch(Events.linkConnect());
        } else if (event.getEventType() == 110) {
            // 设备时间
            dispatch(Events.receiveTime(event.getEventMsg()));
        } else if (event.getEventType() == 111) {
            // 同步时间结果
            dispatch(Events.asyncTime(event.getEventValue() == 1));
        } else if (event.getEventType() == 107) {
            // 文件列表
            dispatch(Events.receiveFiles((FileBean) event.getEventData()));
        } else if (event.getEventType() == 108) {
            // 文件状态
            dispatch(Events.receiveFileState(event.getEventMsg()));
        } else if (event.getEventType() == 102) {
            // 心跳回复
            dispatch(Events.receiveHeart(event.getEventMsg()));
        } else if (event.getEventType() == 109) {
            // 文件下载回复
            dispatch(Events.uploadFileResult(event.getEventMsg(), event.getEventValue() == 1));
        }
    }

    //endregion

    private void dispatch(JSONObject jsonObject) {
        // Events that arrive while Dart has no listener are discarded, not queued.
        if (events == null)
            return;

        Log.d(TAG, "dispatch: " + jsonObject);

        // The payload is sent as a JSON string, so the Dart side must decode it itself.
        events.success(jsonObject.toString());
    }

}
