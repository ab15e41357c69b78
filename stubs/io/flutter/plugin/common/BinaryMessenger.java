// Stand-in for the Flutter engine's messenger (the engine can't be had here). It keeps each
// channel's handler by name and lets the Dart side's part, played by the start example and the
// tests, call a method and listen or cancel on an event channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /** Calls a method as Dart would. A RuntimeException is answered as error "error", as the engine does. */
  public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
    try {
      // A channel with no handler throws here and is answered as error "error"; in Flutter the
      // Dart side gets MissingPluginException instead.
      methodHandlers.get(channel).onMethodCall(call, result);
    } catch (RuntimeException e) {
      result.error("error", e.getMessage(), null);
    }
  }

  public void listen(String channel, EventChannel.EventSink events) {
    streamHandlers.get(channel).onListen(null, events);
  }

  public void cancel(String channel) {
    streamHandlers.get(channel).onCancel(null);
  }
}
