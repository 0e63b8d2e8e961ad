package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Reports the first rendered frame of each registered player to the event stream. */
final class VideoRenderEvents implements EventChannel.StreamHandler {
  private final Map<Long, Boolean> players = new HashMap<>();
  private EventChannel.EventSink sink;

  void register(long playerId) {
    // Registering an id again resets it, so its next render is reported again.
    players.put(playerId, false);
  }

  void rendered(long playerId) {
    // Unregistered ids are ignored, and each registration reports at most one render.
    if (!players.containsKey(playerId) || Boolean.TRUE.equals(players.get(playerId))) return;
    // Read the field once so the null check and the call use the same sink. A delivered render
    // leaves the map; one that waits for a listener stays marked true.
    EventChannel.EventSink sink = this.sink;
    if (sink == null) players.put(playerId, true);
    else {
      players.remove(playerId);
      sink.success(event(playerId));
    }
  }

  void remove(long playerId) {
    players.remove(playerId);
  }

  void clear() {
    players.clear();
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink sink) {
    this.sink = sink;
    // A player can render before the stream is listened to; replay those observations once.
    for (Iterator<Map.Entry<Long, Boolean>> entries = players.entrySet().iterator(); entries.hasNext(); ) {
      Map.Entry<Long, Boolean> entry = entries.next();
      if (!entry.getValue()) continue;
      entries.remove();
      sink.success(event(entry.getKey()));
    }
  }

  @Override
  public void onCancel(Object arguments) {
    sink = null;
  }

  private Map<String, Object> event(long playerId) {
    Map<String, Object> map = new HashMap<>();
    map.put("playerId", playerId);
    return map;
  }
}
