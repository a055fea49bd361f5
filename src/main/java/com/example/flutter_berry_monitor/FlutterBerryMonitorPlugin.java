/*
 * Bridges a Flutter app to a Bluetooth vital-signs monitor. Calls on the method channel drive
 * scanning, connecting, NIBP commands and adapter switching through BTController, and an event
 * channel streams results back. Bytes received from the device go to Flutter raw and also into
 * DataParser, whose callbacks turn parsed SpO2, ECG, temperature, NIBP and version readings into
 * events. Each handled call's reply and each event is wrapped by genResult and posted to the main
 * looper. The controller and parser exist only between initSDK at attach time and unRegisterSDK at
 * detach, and the scanned-device list is shared by the scan callbacks, getBluetoothDevices and
 * connect.
 */
package com.example.flutter_berry_monitor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.flutter_berry_monitor.bluetooth.BTController;
import com.example.flutter_berry_monitor.data.DataParser;
import com.example.flutter_berry_monitor.data.ECG;
import com.example.flutter_berry_monitor.data.NIBP;
import com.example.flutter_berry_monitor.data.SpO2;
import com.example.flutter_berry_monitor.data.Temp;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FlutterBerryMonitorPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static String TAG = "| BerryMonitor | Flutter | Android | ";

    /**
     * Keys of every map built by genResult; resData is left out when the payload is null.
     */
    private static String KEY_RES_CODE = "resCode";
    private static String KEY_RES_DATA = "resData";

    private Context mContext;
    private BTController mBtController;
    /**
     * Devices found in the current scan, with no repeats. It is cleared by onStartScan, and
     * connect reads it to reuse a discovered device object.
     */
    private ArrayList<BluetoothDevice> mBluetoothDevices = new ArrayList<>();
    private DataParser mDataParser;

    private Activity mActivity;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Set in onListen and cleared in onCancel. While it is null, responseEvent drops events, so
     * nothing sent before Flutter subscribes is buffered.
     */
    private EventChannel.EventSink eventSink;

    /**
     * Codes sent as the "type" field of each event map. The receiver can tell events apart only by
     * these numbers, so renumbering one changes what Flutter sees.
     */
    private static final int EVENT_ON_SPO2WAVE_RECEIVED = 0;
    private static final int EVENT_ON_SPO2_RECEIVED = 1;
    private static final int EVENT_ON_ECGWAVE_RECEIVED = 2;
    private static final int EVENT_ON_ECG_RECEIVED = 3;
    private static final int EVENT_ON_TEMP_RECEIVED = 4;
    private static final int EVENT_ON_NIBP_RECEIVED = 5;
    private static final int EVENT_ON_FIRMWARE_RECEIVED = 6;
    private static final int EVENT_ON_HARDWARE_RECEIVED = 7;
    private static final int EVENT_BLUE_ON_FOUND_DEVICE = 8;
    private static final int EVENT_BLUE_ON_STOP_SCAN = 9;
    private static final int EVENT_BLUE_ON_START_SCAN = 10;
    private static final int EVENT_BLUE_ON_CONNECTED = 11;
    private static final int EVENT_BLUE_ON_DISCONNECTED = 12;
    private static final int EVENT_BLUE_ON_RECEIVE_DATA = 13;
    private static final int EVENT_BLUE_ON_CONNECT_FAILURE = 14;


    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Embedding entry point. It hands the shared setup the application context, not an
        // Activity.
        onAttachedToEngine(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
    }

    /**
     * Registration path for the older registrar API. It builds a new plugin instance and runs the
     * same setup with the registrar's context and messenger.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final FlutterBerryMonitorPlugin plugin = new FlutterBerryMonitorPlugin();
        plugin.onAttachedToEngine(registrar.context(), registrar.messenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // mContext is still set here because unregistering the receiver needs it; it is cleared
        // only at the end. Removing both handlers afterwards stops further calls and events from
        // reaching this instance.
        unRegisterSDK(mContext);
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        eventChannel.setStreamHandler(null);
        eventChannel = null;
        mContext = null;
    }

    /**
     * The two channel names are what the Dart side must use to reach this code.
     */
    private void onAttachedToEngine(Context context, BinaryMessenger binaryMessenger) {
        this.mContext = context;
        methodChannel = new MethodChannel(binaryMessenger, "flutter_berry_monitor/method");
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(binaryMessenger, "flutter_berry_monitor/event");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                Log.i(TAG, "eventChannel onListen arguments " + arguments + " events " + events);
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                Log.i(TAG, "eventChannel onCancel arguments " + arguments);
                eventSink = null;
            }
        });

        // The SDK starts after both channels exist, but events are still dropped until onListen
        // supplies a sink.
        initSDK(context);
        Log.i(TAG, "onAttachedToEngine");
    }

    private void initSDK(Context context) {
        mBtController = BTController.getDefaultBTController(new BTController.Listener() {
            @Override
            public void onFoundDevice(BluetoothDevice device) {
                // A device reported again during the same scan is ignored, because contains
                // compares by equals. Flutter therefore gets one found-device event per device per
                // scan.
                if (mBluetoothDevices.contains(device)) {
                    return;
                }
                mBluetoothDevices.add(device);
                // Event data is a map of name and address; name can be null for devices that
                // report none.
                responseEvent(EVENT_BLUE_ON_FOUND_DEVICE, new HashMap() {{
                    put("name", device.getName());
                    put("address", device.getAddress());
                }});
            }

            @Override
            public void onStopScan() {
                Log.i(TAG, "onStopScan");
                // On scan end, the whole deduplicated list is sent in one event, in the same form
                // getBluetoothDevices returns.
                responseEvent(EVENT_BLUE_ON_STOP_SCAN, convertBluetoothDevices(mBluetoothDevices));
            }

            @Override
            public void onStartScan() {
                Log.i(TAG, "onStartScan");
                // Clearing at each scan start means the list and getBluetoothDevices reflect only
                // the latest scan.
                mBluetoothDevices.clear();
                responseEvent(EVENT_BLUE_ON_START_SCAN, true);
            }

            @Override
            public void onConnected() {
                responseEvent(EVENT_BLUE_ON_CONNECTED, true);
            }

            @Override
            public void onConnectFailure() {
                responseEvent(EVENT_BLUE_ON_CONNECT_FAILURE, true);
            }

            @Override
            public void onDisconnected() {
                responseEvent(EVENT_BLUE_ON_DISCONNECTED, true);
            }

            @Override
            public void onReceiveData(byte[] data) {
                // Raw bytes go to the parser and also, unchanged, to Flutter as event 13; parsed
                // values follow through the parser listener below.
                mDataParser.add(data);
                responseEvent(EVENT_BLUE_ON_RECEIVE_DATA, data);
            }
        });
        // The receiver is registered with the attach-time context, and unRegisterSDK unregisters
        // it with the same stored context.
        mBtController.registerBroadcastReceiver(context);

        mDataParser = new DataParser(new DataParser.onPackageReceivedListener() {
            @Override
            public void onSpO2WaveReceived(int spo2Wave) {
                responseEvent(EVENT_ON_SPO2WAVE_RECEIVED, spo2Wave);
            }

            @Override
            public void onSpO2Received(SpO2 spO2) {
                responseEvent(EVENT_ON_SPO2_RECEIVED, new HashMap() {{
                    // The device's invalid markers become -1, so Flutter gets a plain number
                    // either way; pulseRate is handled the same way.
                    put("spo2", spO2.getSpO2() != SpO2.SPO2_INVALID ? spO2.getSpO2() : -1);
                    put("pulseRate", spO2.getPulseRate() != SpO2.PULSE_RATE_INVALID ? spO2.getPulseRate() : -1);
                }});
            }

            @Override
            public void onECGWaveReceived(int ecgWave) {
                responseEvent(EVENT_ON_ECGWAVE_RECEIVED, ecgWave);
            }

            @Override
            public void onECGReceived(ECG ecg) {
                responseEvent(EVENT_ON_ECG_RECEIVED, new HashMap() {{
                    put("heartRate", ecg.getHeartRate());
                    put("restRate", ecg.getRestRate());
                }});
            }

            @Override
            public void onTempReceived(Temp temp) {
                // Temperature is sent as a bare value, not a map, unlike the other readings.
                responseEvent(EVENT_ON_TEMP_RECEIVED, temp.getTemperature());
            }

            @Override
            public void onNIBPReceived(NIBP nibp) {
                responseEvent(EVENT_ON_NIBP_RECEIVED, new HashMap() {{
                    put("high", nibp.getHighPressure());
                    put("mean", nibp.getMeanPressure());
                    put("low", nibp.getLowPressure());
                    put("cuff", nibp.getCuffPressure());
                }});
            }

            @Override
            public void onFirmwareReceived(String firmware) {
                responseEvent(EVENT_ON_FIRMWARE_RECEIVED, firmware);
            }

            @Override
            public void onHardwareReceived(String hardware) {
                responseEvent(EVENT_ON_HARDWARE_RECEIVED, hardware);
            }
        });
        // Parsing starts at once, and unRegisterSDK pairs this with stop().
        mDataParser.start();
    }

    private void unRegisterSDK(Context context) {
        // Each field is nulled after release, so a second call finds both null and does nothing.
        if (mDataParser != null) {
            mDataParser.stop();
            mDataParser = null;
        }

        if (mBtController != null) {
            mBtController.unregisterBroadcastReceiver(context);
            mBtController = null;
        }
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        // Each handler below replies through result exactly once on every path; unknown names get
        // notImplemented.
        switch (call.method){
            case "startScan":
                startScan(call, result);
                break;
            case "stopScan":
                stopScan(call, result);
                break;
            case "connect":
                connect(call, result);
                break;
            case "disconnect":
                disconnect(call, result);
                break;
            case "isConnected":
                isConnected(call, result);
                break;
            case "nibpStart":
                nibpStart(call, result);
                break;
            case "nibpStop":
                nibpStop(call, result);
                break;
            case "getBluetoothDevices":
                getBluetoothDevices(call, result);
                break;
            case "parseData":
                parseData(call, result);
                break;
            case "resetBlue":
                resetBlue(call, result);
                break;
            case "enableBlue":
                enableBlue(call, result);
                break;
            case "disableBlue":
                disableBlue(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * The reply is always code 0 with true. It says the request was issued, not that the adapter
     * changed state.
     */
    private void enableBlue(MethodCall call, final MethodChannel.Result result) {
        mBtController.enableBtAdapter();
        runMainThread(() -> {
            result.success(genResult(0, true));
        });
    }

    private void disableBlue(MethodCall call, final MethodChannel.Result result) {
        mBtController.disableBtAdapter();
        runMainThread(() -> {
            result.success(genResult(0, true));
        });
    }

    private void resetBlue(MethodCall call, final MethodChannel.Result result) {
        // The controller is captured in a local so the delayed step acts on the same instance even
        // if the field changes during the wait.
        final BTController controller = mBtController;
        controller.disableBtAdapter();
        // The adapter is re-enabled 3000 ms later on a new Timer thread, and the reply waits until
        // then, so this call takes at least three seconds. The timer ends its thread after that.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                controller.enableBtAdapter();
                timer.cancel();
                runMainThread(() -> {
                    result.success(genResult(0, true));
                });
            }
        }, 3000);
    }

    private void parseData(MethodCall call, final MethodChannel.Result result) {
        // Expects a map argument whose "dat" entry is a byte array, which the standard codec gives
        // for a Dart Uint8List. A missing entry replies with false.
        byte []dat = (byte[]) ((HashMap) call.arguments()).get("dat");
        if (dat == null) {
            runMainThread(() -> {
                result.success(genResult(0, false));
            });
            return;
        }
        // Bytes fed here yield the same parsed events as Bluetooth data, but no raw event 13.
        mDataParser.add(dat);
        runMainThread(() -> {
            result.success(genResult(0, true));
        });
    }

    private void startScan(MethodCall call, final MethodChannel.Result result) {
        // The adapter is turned on before scanning. The reply comes before any results, which
        // arrive as events 10, then 8 per device, then 9.
        mBtController.enableBtAdapter();
        mBtController.startScan(true);
        runMainThread(() -> {
            result.success(genResult(0, true));
        });
    }

    private void stopScan(MethodCall call, final MethodChannel.Result result) {
        // startScan(false) is the stop request; the final device list comes with event 9.
        mBtController.startScan(false);
        runMainThread(() -> {
            result.success(genResult(0, true));
        });
    }

    private void connect(MethodCall call, final MethodChannel.Result result) {
        // The argument must be a map with an "address" string; without one the reply is false.
        String address = (String) ((HashMap) call.arguments()).get("address");
        if (address == null) {
            runMainThread(() -> {
                result.success(genResult(0, false));
            });
            return;
        }
        // A device from the current scan is preferred; otherwise the adapter builds one from the
        // address. getRemoteDevice throws for a string that is not a valid address rather than
        // returning null.
        BluetoothDevice bluetoothDevice = getBlueDevice(address);
        if (bluetoothDevice == null) {
            bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
        if (bluetoothDevice == null) {
            runMainThread(() -> {
                result.success(genResult(0, false));
            });
            return;
        }
        // true means only that a connect was requested; the outcome arrives later as event 11 or
        // 14.
        mBtController.enableBtAdapter();
        mBtController.connect(mContext, bluetoothDevice);
        runMainThread(() -> {
            result.success(genResult(0, true));
        });
    }

    private void disconnect(MethodCall call, final MethodChannel.Result result) {
        // Disconnect is sent only when connected, yet the reply is true either way.
        if (mBtController.isBTConnected()) {
            mBtController.disconnect();
        }
        runMainThread(() -> {
            result.success(genResult(0, true));
        });
    }

    private void isConnected(MethodCall call, final MethodChannel.Result result) {
        // The state is read before posting, so the reply holds the connection state at call time.
        boolean b = mBtController.isBTConnected();
        runMainThread(() -> {
            result.success(genResult(0, b));
        });
    }

    private void nibpStart(MethodCall call, final MethodChannel.Result result) {
        // Sends the command bytes over the link; the measurement arrives later as event 5.
        mBtController.write(DataParser.CMD_START_NIBP);
        runMainThread(() -> {
            result.success(genResult(0, true));
        });
    }

    private void nibpStop(MethodCall call, final MethodChannel.Result result) {
        mBtController.write(DataParser.CMD_STOP_NIBP);
        runMainThread(() -> {
            result.success(genResult(0, true));
        });
    }

    private void getBluetoothDevices(MethodCall call, final MethodChannel.Result result) {
        // The conversion runs before posting, so the reply holds a copy of the list as it is now,
        // not the live list that a later scan clears.
        final ArrayList<HashMap> devices = convertBluetoothDevices(mBluetoothDevices);
        runMainThread(() -> {
            result.success(genResult(0, devices));
        });
    }

    /**
     * A null list gives an empty result. Each device becomes a map of name and address.
     */
    private ArrayList<HashMap> convertBluetoothDevices(ArrayList<BluetoothDevice> devices) {
        ArrayList<HashMap> mapDevices = new ArrayList<>();
        if (devices != null)
            for (BluetoothDevice device : devices) {
                mapDevices.add(new HashMap() {{
                    put("name", device.getName());
                    put("address", device.getAddress());
                }});
            }
        return mapDevices;
    }

    /**
     * Linear search by exact, case-sensitive string match on the address. With no match, connect
     * falls back to the adapter lookup.
     */
    private BluetoothDevice getBlueDevice(String address) {
        if (address == null || address.isEmpty()) return null;
        if (mBluetoothDevices != null && mBluetoothDevices.size() != 0) {
            for (BluetoothDevice device : mBluetoothDevices) {
                if (device.getAddress().equals(address)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * For example, genResult(0, true) gives {resCode: 0, resData: true}, and genResult(0, null)
     * gives {resCode: 0}. Every caller here passes code 0.
     */
    private Map<String, Object> genResult(int code, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put(KEY_RES_CODE, code);
        if (data != null) {
            result.put(KEY_RES_DATA, data);
        }
        return result;
    }

    /**
     * Channel replies and events must go out on the platform thread. This matters for the
     * resetBlue timer thread and for callbacks that may come from other threads.
     */
    private void runMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void responseEvent(int type, Object data) {
        // The early check skips building the event when no one is listening.
        if (eventSink == null) {
            return;
        }
        Map<String,Object> event = new HashMap<>();
        event.put("type", type);
        event.put("data", data);

        runMainThread(() -> {
            // The sink is read again on the main thread, because onCancel may clear it between
            // posting and running.
            EventChannel.EventSink eventSink = this.eventSink;
            if (eventSink == null) {
                return;
            }

            // An event arrives double-wrapped; for example, a found device gives {resCode: 0,
            // resData: {type: 8, data: {name, address}}}.
            eventSink.success(genResult(0, event));
        });
    }
}
