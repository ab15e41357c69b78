/*
 * Connects a Flutter UI to the native VPN layer through three channels registered in
 * configureFlutterEngine. On the vpn method channel, connect parses the node configuration, stores
 * its reply and asks for VPN consent. onActivityResult then starts LeafProxyService and answers
 * that stored reply. The state event channel pushes service states to Dart, both on request
 * through observe and from local broadcasts received between onCreate and onDestroy. The utils
 * channel handles debug setup, embedded strings, device information, drawable images and the core
 * version.
 */
package app.wum;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.wum.proxy.leaf.LeafProxyService;

import settings.DebugConfig;
import settings.EmbedDataKeys;
import settings.ProxyMode;

import config.ProxyConfig;

import core.CoreUtils;

import com.blankj.utilcode.util.ThreadUtils;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

import vpn.BaseVpnService;

public class MainActivity extends FlutterFragmentActivity {
  /**
   * Reply to the latest connect call, held across the consent dialog and answered in
   * onActivityResult.
   */
  private MethodChannel.Result pendingResult;
  private BroadcastReceiver stateReceiver;
  /**
   * Sent to the proxy service as an extra, and selects startForegroundService on Android O and
   * later; keeps its previous value when the connect argument cannot be read.
   */
  private boolean foreground = true;
  /**
   * Shared by the observe handler and the broadcast receiver, so both push states to the same Dart
   * listener.
   */
  private final VpnStateStreamHandler stateHandler = new VpnStateStreamHandler();

  static class VpnStateStreamHandler implements EventChannel.StreamHandler {
    /**
     * Set while Dart listens on the state channel and cleared on cancel, so every sender checks it
     * for null before pushing.
     */
    private EventChannel.EventSink eventSink;

    @Override
    public void onCancel(Object arguments) {
      this.eventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
      this.eventSink = events;
    }
  }

  private void handleVpnCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if ("connect".equals(call.method)) {
      try {
        // Any failure reading this argument is swallowed, leaving the earlier value in place.
        foreground = call.argument("foreground");
      } catch (Exception ignored) {
      }

      ProxyMode mode;
      ProxyConfig config;
      try {
        // true selects GLOBAL and false selects SMART; any failure reading the argument also falls
        // back to SMART.
        boolean global = call.argument("global");
        mode = global ? ProxyMode.GLOBAL : ProxyMode.SMART;
      } catch (Exception e) {
        mode = ProxyMode.SMART; // Default to smart if argument missing
      }

      try {
        // The parsed config receives the chosen mode and a log level: info in debug mode, error
        // otherwise.
        config = ProxyConfig.parse(call.argument("conf"));
        config.setMode(mode);
        config.setLogLevel(DebugConfig.isDebug() ? "info" : "error");
        Timber.d("Connecting proxy with %s mode.", mode);
      } catch (Exception e) {
        result.error("CONFIGURATION_ERROR",
            String.format("Node configuration parse failed, args: %s", call.arguments), null);
        return;
      }

      // The reply is stored rather than answered here, because both branches of
      // requestVpnPermission end in onActivityResult, which answers it.
      pendingResult = result;
      requestVpnPermission();

    } else if ("disconnect".equals(call.method)) {
      stopVpn();
      // Answers true at once; the service performs the stop asynchronously.
      result.success(true);

    } else if ("observe".equals(call.method)) {
      // The current state goes out over the event channel, not as the method result, which is true
      // even when no service instance exists.
      BaseVpnService service = BaseVpnService.getInstance();
      if (service != null) {
        Enum<?> state = service.getState();
        EventChannel.EventSink sink = stateHandler.eventSink;
        if (sink != null) {
          sink.success(state.toString());
        }
      }
      result.success(true);

    } else if ("getProxyAddr".equals(call.method)) {
      BaseVpnService service = BaseVpnService.getInstance();
      int proxyPort = service == null ? 0 : service.getProxyPort();
      if (proxyPort <= 0 || proxyPort >= 65536) {
        result.error("NOT_READY", "The address is not listening.", null);
        return;
      }
      String proxyAddr = String.format("socks5://0.0.0.0:%s", proxyPort);
      result.success(proxyAddr);

    } else {
      result.notImplemented();
    }
  }

  private void handleUtilsCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if ("init".equals(call.method)) {
      // Debug mode and instance id are stored before the debug tree is planted, so the log line
      // below already reflects them.
      final boolean debug = call.argument("debug");
      String instance = call.argument("instance");
      DebugConfig.setDebug(debug);
      DebugConfig.setInstanceId(instance);
      // Plant the debug tree to make debugging easily.
      if (DebugConfig.isDebug()) {
        Timber.plant(new Timber.DebugTree());
      }
      // Output debug information.
      Timber.d("Setup native debug mode: %s, instance ID: %s", DebugConfig.isDebug(), instance);
      result.success(true);

    } else if ("getEmbedData".equals(call.method)) {
      // Resolve every public resource id field into its string value.
      Map<String, Object> data = new HashMap<>();
      // getFields lists only public fields; each is read as an int resource id, resolved with
      // getString and keyed by the field name, and a field that cannot be read is logged and left
      // out of the map.
      for (Field f : EmbedDataKeys.class.getFields()) {
        String field = f.getName();
        try {
          data.put(field, getString(f.getInt(EmbedDataKeys.class)));
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
      result.success(data);

    } else if ("getOsBrand".equals(call.method)) {
      try {
        @SuppressLint("DiscouragedApi")
        int resId = Resources.getSystem().getIdentifier("config_os_brand", "string", "android");
        @SuppressLint("DiscouragedApi")
        String osBrand = getApplicationContext().getString(resId);
        result.success(osBrand);
      } catch (Exception ignored) {
        result.error("UNKNOWN_OS_BRAND", "Can't not find OS brand", null);
      }

    } else if ("runOnBackground".equals(call.method)) {
      // Sends the whole task to the background without finishing the activity.
      moveTaskToBack(true);
      result.success(true);

    } else if ("approxUdid".equals(call.method)) {
      // Built only from build properties, so devices that share the same build values produce the
      // same id.
      String text = Build.BOARD + "-" +
          Build.BRAND + "-" + Build.DEVICE + "-" +
          Build.DISPLAY + "-" + Build.HOST + "-" +
          Build.ID + "-" + Build.MANUFACTURER + "-" +
          Build.MODEL + "-" + Build.PRODUCT + "-" +
          Build.TAGS + "-" + Build.TYPE + "-" + Build.USER;
      String udid = md5Hex(text);
      result.success(udid);

    } else if ("getPlatformImage".equals(call.method)) {
      String name = call.argument("name");
      Resources resources = getResources();
      @SuppressLint("DiscouragedApi")
      int resId = resources.getIdentifier("@drawable/" + name, null, getPackageName());
      if (resId > 0) {
        // Decoding happens on the calling thread, while PNG compression at quality 100 runs on a
        // CPU pool, and the callbacks deliver either the bytes or ENCODE_FAILED.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ThreadUtils.executeByCpu(new ThreadUtils.SimpleTask<Object>() {
          @Override
          public Object doInBackground() {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
          }

          @Override
          public void onFail(Throwable error) {
            result.error("ENCODE_FAILED", String.valueOf(error), null);
          }

          @Override
          public void onSuccess(Object output) {
            result.success(output);
          }
        });
      } else {
        result.error("NOT_FOUND", "File not found", null);
      }
    } else if ("getCoreVersion".equals(call.method)) {
      result.success(CoreUtils.getVersion());
    } else {
      result.notImplemented();
    }
  }

  /**
   * Produces 32 lowercase hex characters from the 16-byte MD5 digest.
   */
  private String md5Hex(String text) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder hexString = new StringBuilder();
      for (byte b : hash) {
        // Bitwise operation in Java automatically converts `byte` to `int`.
        hexString.append(Integer.toHexString(0x0100 + (b & 0x00FF)).substring(1, 3));
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException ignored) {}
    // Reached only when no MD5 provider exists.
    return null;
  }

  private void requestVpnPermission() {
    // prepare returns null when consent is already granted, and onActivityResult is then called
    // directly with RESULT_OK so both paths share one flow.
    Intent intent = VpnService.prepare(getApplicationContext());
    if (intent != null) {
      startActivityForResult(intent, 0);
    } else {
      onActivityResult(0, RESULT_OK, null);
    }
  }

  @SuppressWarnings("SameParameterValue")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 0 is the one requestVpnPermission uses; any other code is left to the
    // superclass.
    if (requestCode != 0) {
      return;
    }

    if (resultCode != RESULT_OK) {
      pendingResult.error("USER_DENIED", "User denied VPN request.", null);
      return;
    }

    // Start the proxy service
    Intent intent = new Intent(this, LeafProxyService.class);
    intent.putExtra("foreground", foreground);
    // For background mode, or before Android O, a plain startService is used.
    if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(intent);
    } else {
      startService(intent);
    }
    // Success only means the start was requested; the actual tunnel state arrives later on the
    // event channel.
    pendingResult.success(true);
  }

  private void stopVpn() {
    BaseVpnService service = BaseVpnService.getInstance();
    if (service != null) {
      service.stopAsync();
    }
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    // All three channels share the engine's binary messenger, and each channel name must match the
    // one used on the Dart side.
    super.configureFlutterEngine(flutterEngine);
    // Init VPN service method channel.
    (new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "app.wum.channel/vpn"))
        .setMethodCallHandler(this::handleVpnCall);
    (new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "app.wum.channel/vpn/state")).setStreamHandler(stateHandler);
    // Init utils method channel.
    (new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "app.wum.channel/utils"))
        .setMethodCallHandler(this::handleUtilsCall);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    stateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Reads the state from the "proxy_service_state" extra as a ServiceState and forwards its
        // toString to the listener, if one exists.
        BaseVpnService.ServiceState state = (BaseVpnService.ServiceState) intent
            .getSerializableExtra("proxy_service_state");
        EventChannel.EventSink sink = stateHandler.eventSink;
        if (sink != null) {
          sink.success(state.toString());
        }
      }
    };
    IntentFilter filter = new IntentFilter(BaseVpnService.getStateAction());
    // LocalBroadcastManager delivers only in-process broadcasts of the service's state action; the
    // receiver is unregistered in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, filter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
  }
}
