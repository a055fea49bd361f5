/*
 * Connects Dart code to the DevManager device SDK through one method channel and two event
 * channels. Dart calls arrive at onMethodCall, which dispatches by method name to private helpers.
 * Each helper either calls DevManager or starts a native screen, then replies with a map built by
 * genResult and posted to the main thread. DevManager listeners set up at attach send heart-rate,
 * battery and charging updates to Dart through the sink fields, which the stream handlers set and
 * clear. The class also subscribes to EventBus for lead-state and user-info events, and detaching
 * from the engine tears down the handlers and that subscription.
 */
package com.torrolor.flutter_benefm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zenvemex.sdk.ecg.device.DevManager;
import com.zenvemex.sdk.ecg.device.model.LeadStateData;
import com.zenvemex.sdk.ecg.device.model.UserInfoCmdResponse;
import com.torrolor.flutter_benefm.wifi.WifiTipActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlutterBenefmPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * Map keys of every reply and event: resCode carries the status and resData the payload.
   */
  private static String KEY_RES_CODE = "resCode";
  private static String KEY_RES_DATA = "resData";
  private static String TAG = "| Benefm | Flutter | Android | ";

  /**
   * Application context from the engine binding, not an Activity. That is why the screen launchers
   * must add FLAG_ACTIVITY_NEW_TASK.
   */
  private Context mContext;
  private MethodChannel methodChannel;
  private EventChannel heartRateEventChannel;
  /**
   * Holds the sink while Dart listens on the heart channel and is null otherwise; the stream
   * handler below sets and clears it.
   */
  private EventSink heartRateSink;

  private EventChannel batteryEventChannel;
  /**
   * Receives all three device callbacks. Each callback copies this field into a local before its
   * null check, so a later cancel cannot null it mid-send.
   */
  private EventSink batterySink;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // Only the context and messenger are needed, so the embedding and registrar paths share one
    // setup routine.
    onAttachedToEngine(flutterPluginBinding.getApplicationContext(),
        flutterPluginBinding.getBinaryMessenger());
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Expects onAttachedToEngine to have created all three channels. Clearing each handler stops
    // Flutter from routing further calls or listens to this instance.
    mContext = null;
    methodChannel.setMethodCallHandler(null);
    methodChannel = null;
    heartRateEventChannel.setStreamHandler(null);
    heartRateEventChannel = null;
    batteryEventChannel.setStreamHandler(null);
    batteryEventChannel = null;
    // Unregistering lets EventBus drop its reference to this plugin, so onLeadStateData and
    // onUserInfoCmdResponse stop firing.
    EventBus.getDefault().unregister(this);
  }

  // Old-style plugin registration; equivalent to onAttachedToEngine.
  public static void registerWith(@NonNull PluginRegistry.Registrar registrar) {
    FlutterBenefmPlugin plugin = new FlutterBenefmPlugin();
    plugin.onAttachedToEngine(registrar.context(), registrar.messenger());
  }

  private void onAttachedToEngine(Context applicationContext, BinaryMessenger messenger) {
    mContext = applicationContext;
    // DevManager must be initialised before any getInstance call below sets listeners on it.
    DevManager.init(mContext);
    // Registration needs the @Subscribe methods below to be public, as they are; EventBus finds
    // them by annotation.
    EventBus.getDefault().register(this);

    /**
     * 获取心率和电量回调
     */
    DevManager.getInstance().setOnHrBatteryLevelListener((heartRateData) -> {
      final EventSink sink = batterySink;
      if (sink != null) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("type", 0);
        msg.put("heartRate", heartRateData.heartRate);
        msg.put("batteryLevel", heartRateData.batteryLevel);
        // Heart rate and battery level share the battery stream as type 0, and charging state is
        // type 1. The send is posted to the main thread because Flutter channels must be called on
        // the platform thread, and this listener is not shown to run there. The sink is read once,
        // as Dart may cancel the stream before the send runs.
        runMainThread(() -> sink.success(genResult(0, msg)));
      }
    });

    /**
     * 充电状态
     */
    DevManager.getInstance().setOnChargingStateListener(new DevManager.OnChargingStateListener() {

      @Override
      public void onChargingStateOn() {
        // Charging events go out as type 1 with a chargeStatus boolean. Dart tells them apart from
        // type 0 heart-rate and battery events by the type field.
        Log.d(TAG, "充电状态");
        final EventSink sink = batterySink;
        if (sink != null) {
          Map<String, Object> msg = new HashMap<>();
          msg.put("type", 1);
          msg.put("chargeStatus", true);
          runMainThread(() -> sink.success(genResult(0, msg)));
        }
      }

      @Override
      public void onChargingStateOff() {
        Log.d(TAG, "非充电状态");
        final EventSink sink = batterySink;
        if (sink != null) {
          Map<String, Object> msg = new HashMap<>();
          msg.put("type", 1);
          msg.put("chargeStatus", false);
          runMainThread(() -> sink.success(genResult(0, msg)));
        }
      }
    });

    // These channel names must match the names the Dart side uses, or calls and streams silently
    // go nowhere.
    methodChannel = new MethodChannel(messenger, "flutter_benefm/method");
    methodChannel.setMethodCallHandler(this);

    heartRateEventChannel = new EventChannel(messenger, "flutter_benefm/heart");
    heartRateEventChannel.setStreamHandler(new StreamHandler() {
      @Override
      public void onListen(Object arguments, EventSink events) {
        Log.i(TAG, "heartRateEventChannel onListen arguments " + arguments + " events " + events);
        // Each new listen replaces the previous sink; only one Dart subscription per channel is
        // served.
        heartRateSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
        Log.i(TAG, "heartRateEventChannel onCancel arguments " + arguments);
        heartRateSink = null;
      }
    });

    batteryEventChannel = new EventChannel(messenger, "flutter_benefm/battery");
    batteryEventChannel.setStreamHandler(new StreamHandler() {
      @Override
      public void onListen(Object arguments, EventSink events) {
        Log.i(TAG, "batteryEventChannel onListen arguments " + arguments + " events " + events);
        batterySink = events;
      }

      @Override
      public void onCancel(Object arguments) {
        Log.i(TAG, "batteryEventChannel onCancel arguments " + arguments);
        batterySink = null;
      }
    });

    Log.i(TAG, "onAttachedToEngine");
  }

  @Override
  public void onDetachedFromActivity() {
    mActivity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // The new Activity replaces the old one after a configuration change. The empty
    // onDetachedFromActivityForConfigChanges leaves the old reference in place until this runs.
    mActivity = binding.getActivity();
  }

  private Activity mActivity;

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    mActivity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Every supported name replies through result exactly once. Any other name gets
    // notImplemented, which Dart sees as a MissingPluginException.
    switch (call.method) {
      case "bindMac":
        bindMac(call, result);
        break;
      case "isBindMac":
        isBindMac(call, result);
        break;
      case "getBindMac":
        getBindMac(call, result);
        break;
      case "getDeviceConnState":
        getDeviceConnState(call, result);
        break;
      case "connect":
        connect(call, result);
        break;
      case "close":
        close(call, result);
        break;
      case "unBindMac":
        unBindMac(call, result);
        break;
      case "pushToEcgView":
        pushToEcgView(call, result);
        break;
      case "pushToLeadState":
        pushToLeadState(call, result);
        break;
      case "pushToWifi":
        pushToWifi(call, result);
        break;
      case "pushToHolter":
        pushToHolter(call, result);
        break;
      case "sendHolterUserInfoCommand":
        sendHolterUserInfoCommand(call, result);
        break;
      case "setUserID":
        setUserID(call, result);
        break;
      default:
        result.notImplemented();
    }
  }

  private void bindMac(MethodCall call, Result result) {
    // Dart must pass a map whose values are strings, or reading them fails.
    final HashMap<String, String> arguments = call.arguments();
    final String mac = arguments.get("mac");

    // A missing MAC is not sent as a channel error. Dart gets resCode 0 with resData false, and
    // gets true when the MAC is passed on to DevManager.
    if (mac == null) {
      runMainThread(() -> result.success(genResult(0, false))); // 请传入MAC地址
      return;
    }

    DevManager.getInstance().bindMac(mac);
    runMainThread(() -> result.success(genResult(0, true)));
  }

  private void setUserID(MethodCall call, Result result) {
    final HashMap<String, String> arguments = call.arguments();
    final String userId = arguments.get("userId");

    // Same reply rule as bindMac: false when userId is absent, true once it has been handed to
    // DevManager.
    if (userId == null) {
      runMainThread(() -> result.success(genResult(0, false))); // 请传入User ID
      return;
    }

    DevManager.getInstance().setUserID(userId);
    runMainThread(() -> result.success(genResult(0, true)));
  }

  private void sendHolterUserInfoCommand(MethodCall call, Result result) {
    final HashMap<String, String> arguments = call.arguments();
    final String userId = arguments.get("userId");

    if (userId == null) {
      runMainThread(() -> result.success(genResult(0, false))); // 请传入User ID
      return;
    }

    DevManager.getInstance().sendHolterUserInfoCommand(userId);
    runMainThread(() -> result.success(genResult(0, true)));
  }

  /**
   * 判断绑定Mac。
   */
  private void isBindMac(MethodCall call, Result result) {
    // The state is read on the calling thread, and only the reply is posted to the main thread.
    boolean isBindMac = DevManager.getInstance().isBindMac();
    runMainThread(() -> result.success(genResult(0, isBindMac)));
  }

  private void getBindMac(MethodCall call, Result result) {
    // A null MAC leaves resData out of the reply map rather than sending a null value.
    String bindMac = DevManager.getInstance().getBindMac();
    runMainThread(() -> result.success(genResult(0, bindMac)));
  }

  private void getDeviceConnState(MethodCall call, Result result) {
    boolean deviceConnState = DevManager.getInstance().getDeviceConnState();
    runMainThread(() -> result.success(genResult(0, deviceConnState)));
  }

  private void connect(MethodCall call, Result result) {
    // Outcome codes sent as resData are -1 when the device is not found, 0 on success and 1 on
    // failure.
    final DevManager.OnDeviceConnStateListener listener = new DevManager.OnDeviceConnStateListener() {
      @Override
      public void onDeviceNotFound() {
        runMainThread(() -> result.success(genResult(0, -1)));
        // Clearing the listener after the first outcome keeps a later state change from replying
        // again on the same Result, which Flutter allows only once.
        DevManager.getInstance().setOnDeviceConnStateListener(null);
      }

      @Override
      public void onDeviceConnSucc() {
        runMainThread(() -> result.success(genResult(0, 0)));
        DevManager.getInstance().setOnDeviceConnStateListener(null);
      }

      @Override
      public void onDeviceConnFail() {
        runMainThread(() -> result.success(genResult(0, 1)));
        DevManager.getInstance().setOnDeviceConnStateListener(null);
      }
    };
    // The listener must be in place before connect starts, so no outcome is missed. The reply
    // comes only when DevManager reports one of the three outcomes.
    DevManager.getInstance().setOnDeviceConnStateListener(listener);
    DevManager.getInstance().connect();
  }

  private void close(MethodCall call, Result result) {
    DevManager.getInstance().close();
    runMainThread(() -> result.success(genResult(0, null)));
  }

  /**
   * 解绑Mac
   */
  private void unBindMac(MethodCall call, Result result) {
    DevManager.getInstance().unBindMac();
    runMainThread(() -> result.success(genResult(0, null)));
  }

  /**
   * 前往心电数据实时显示界面
   */
  private void pushToEcgView(MethodCall call, Result result) {
    Intent intent = new Intent(mContext, EcgActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
    // The reply means the start request was issued, not that the screen has finished or returned
    // anything.
    runMainThread(() -> result.success(genResult(0, null)));
  }

  /**
   * 前往导联状态实时显示界面
   */
  private void pushToLeadState(MethodCall call, Result result) {
    Intent intent = new Intent(mContext, LeadStateActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
    runMainThread(() -> result.success(genResult(0, null)));
  }

  /**
   * 前往绑定WiFi界面
   */
  private void pushToWifi(MethodCall call, Result result) {
    Intent intent = new Intent(mContext, WifiTipActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
    runMainThread(() -> result.success(genResult(0, null)));
  }

  /**
   * 前往Holter界面
   */
  private void pushToHolter(MethodCall call, Result result) {
    Intent intent = new Intent(mContext, HolterActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
    runMainThread(() -> result.success(genResult(0, null)));
  }

  /**
   * 接收手环端导联状态改变的Event事件
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLeadStateData(LeadStateData data) {
    if (data != null) {
      // Each call extracts one lead bit: bits 0 to 7 come from low and bits 0 to 1 come from high.
      getBitValue(data.low, 0);
      getBitValue(data.low, 1);
      getBitValue(data.low, 2);
      getBitValue(data.low, 3);
      getBitValue(data.low, 4);
      getBitValue(data.low, 5);
      getBitValue(data.low, 6);
      getBitValue(data.low, 7);
      getBitValue(data.high, 0);
      getBitValue(data.high, 1);
    }
  }

  /**
   * Returns bit index of source, counting from the least significant bit, as 0 or 1. Indices
   * outside 0 to 7 throw.
   */
  private static byte getBitValue(byte source, int index) {
    if (index < 0 || index > 7) {
      throw new RuntimeException("下标越界");
    }

    byte[] values = new byte[8];
    // Fills values from the end, so values[7] holds bit 0 and values[0] holds bit 7. For source 5
    // (binary 00000101), values[7]=1, values[6]=0 and values[5]=1, so index 2 reads values[5] and
    // returns 1. The shift on a byte sign-extends, but only the eight original low bits are read.
    for (int i = 7; i >= 0; i--) {
      values[i] = (byte) (source & 0x1);
      source >>= 1;
    }

    return values[7 - index];
  }

  /**
   * 接收手环端Holter用户信息回复消息
   **/
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUserInfoCmdResponse(UserInfoCmdResponse cmdResponse) {
  }

  /**
   * Builds the reply map sent over both the method and event channels. For example, genResult(0,
   * true) yields {resCode: 0, resData: true}. Every caller passes resCode 0.
   */
  private Map<String, Object> genResult(int resCode, Object resData) {
    Map<String, Object> params = new HashMap<>();
    params.put(KEY_RES_CODE, resCode);

    // A null resData leaves the key out entirely. close, unBindMac and the pushTo* methods never
    // send it, and getBindMac omits it when no MAC is bound.
    if (resData != null) {
      params.put(KEY_RES_DATA, resData);
    }

    return params;
  }

  /**
   * Each call creates a Handler on the main Looper and posts the runnable. It always runs later,
   * even when the caller is already on the main thread, and posts from one thread run in the order
   * they were made.
   */
  private void runMainThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
