// Stand-in for Flutter's BinaryMessenger (Flutter's embedding is not to be had here). No Dart runs
// and no bytes are encoded: it keeps each channel's handler by name, and the Dart side's stand-in
// (the example and the tests) calls a method or listens on a channel by that name.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
  private final Map<String, Object> handlers = new ConcurrentHashMap<>();

  void setHandler(String channel, Object handler) {
    if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
  }

  /** Dart's invokeMethod: a channel with no handler answers notImplemented, as Flutter does. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    Object handler = handlers.get(channel);
    if (handler instanceof MethodChannel.MethodCallHandler) {
      ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
    } else {
      result.notImplemented();
    }
  }

  /** Dart's receiveBroadcastStream().listen. */
  public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
    ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, sink);
  }

  /** Dart's cancel of that subscription. */
  public void cancel(String channel, Object arguments) {
    ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(arguments);
  }
}
