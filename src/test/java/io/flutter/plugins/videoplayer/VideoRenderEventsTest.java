/*
 * Checks which renders VideoRenderEvents, as the stream handler of an EventChannel, turns into
 * playerId events: only a registered player's first render, kept until a listener arrives, with
 * ids delivered as Long.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class VideoRenderEventsTest {
  private static final String CHANNEL = "renderEvents";
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final VideoRenderEvents renderEvents = new VideoRenderEvents();
  private final List<Object> received = new ArrayList<>();

  @Test
  public void reportsEachRegistrationsFirstRenderOnTheStream() {
    new EventChannel(messenger, CHANNEL).setStreamHandler(renderEvents);
    renderEvents.register(1);
    renderEvents.register(2);
    renderEvents.rendered(1);
    messenger.listen(CHANNEL, null, received::add);
    assertEquals(List.of(Map.of("playerId", 1L)), received);

    // Repeat renders of 1 and 2 add nothing, while re-registering 1 re-arms it, so the events run
    // 1, 2, 1.
    renderEvents.rendered(1);
    renderEvents.rendered(2);
    renderEvents.rendered(2);
    renderEvents.register(1);
    renderEvents.rendered(1);
    assertEquals(List.of(Map.of("playerId", 1L), Map.of("playerId", 2L), Map.of("playerId", 1L)), received);

    // An unregistered id, a removed player and players wiped by clear all stay silent.
    renderEvents.rendered(9);
    renderEvents.remove(2);
    renderEvents.register(3);
    renderEvents.clear();
    renderEvents.rendered(2);
    renderEvents.rendered(3);
    assertEquals(3, received.size());

    renderEvents.register(4);
    // After the listener cancels, even a registered player's first render is dropped.
    messenger.cancel(CHANNEL, null);
    renderEvents.rendered(4);
    assertEquals(3, received.size());
  }
}
