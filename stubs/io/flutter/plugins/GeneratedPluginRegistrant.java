// Stands for the file that the Flutter tool generates: it registers the app's plugin packages.
package io.flutter.plugins;

import com.cybetix.image_tools.BubbleImageToolsPlugin;
import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  private GeneratedPluginRegistrant() {}

  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new BubbleImageToolsPlugin());
  }
}
