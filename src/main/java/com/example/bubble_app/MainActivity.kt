/*
 * Hooks engine setup in the stock Flutter activity; the tests reach the resulting plugins through
 * activity.flutterEngine.dartExecutor.
 */
package com.example.bubble_app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

// 應用入口：註冊生成的插件後，再加入應用自身的視頻上傳插件
class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    flutterEngine.plugins.add(VideoUploadPlugin())
  }
}
