// Plays the video_player plugin's part for VideoRenderEvents: run with
// `mvn test -Dtest=RenderEventsExample`.
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import org.junit.Test;

public class RenderEventsExample {
  @Test
  public void run() {
    BinaryMessenger messenger = new BinaryMessenger();
    VideoRenderEvents renderEvents = new VideoRenderEvents();
    new EventChannel(messenger, "videoPlayer/renderEvents").setStreamHandler(renderEvents);
    // Both players are registered before any render, since registration is what makes a player's
    // first render reportable.
    renderEvents.register(1);
    renderEvents.register(2);
    // No listener exists yet, but VideoRenderEventsTest shows this event is kept and delivered
    // once listening starts.
    renderEvents.rendered(1);
    System.out.println("player 1 rendered before listening");
    // Starting to listen delivers the kept event for player 1 at once, so it prints before the
    // next line.
    messenger.listen("videoPlayer/renderEvents", null, event -> System.out.println("event: " + event));
    System.out.println("player 2 renders while listening");
    renderEvents.rendered(2);
  }
}
