// Stand-in for Flutter's FlutterEngine, the host: no Dart runs. Its plugins.add attaches a plugin
// with a binding on the engine's messenger; destroy detaches them all.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final FlutterPlugin.FlutterPluginBinding binding;
  private final Plugins plugins = new Plugins();

  public FlutterEngine(Context context) {
    binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger);
  }

  public Plugins getPlugins() {
    return plugins;
  }

  /** The messenger on which Dart's side of every channel speaks. */
  public BinaryMessenger getDartExecutor() {
    return messenger;
  }

  public void destroy() {
    for (FlutterPlugin plugin : plugins.attached) plugin.onDetachedFromEngine(binding);
    plugins.attached.clear();
  }

  public final class Plugins {
    private final List<FlutterPlugin> attached = new ArrayList<>();

    public void add(FlutterPlugin plugin) {
      attached.add(plugin);
      plugin.onAttachedToEngine(binding);
    }
  }
}
