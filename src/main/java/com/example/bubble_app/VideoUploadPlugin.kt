/*
 * Bridges Flutter to the native upload records and job scheduling. Method calls arrive as argument
 * maps, are turned into a JSONObject and run in arrival order on a single worker thread, and
 * results are posted back on the main looper. Task records are read and saved through
 * VideoUploadStore after each state change, and jobs are keyed by clientRequestId through
 * VideoUploadScheduler. Events reach Flutter through the sink kept on VideoUploadStore while a
 * listener is attached, and the owner string limits which tasks are listed, reconciled or kept
 * scheduled.
 */
package com.example.bubble_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// 插件提供 MethodChannel 与 EventChannel，持久化操作在单线程池中执行，不阻塞主线程
class VideoUploadPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  private lateinit var channel: MethodChannel
  private lateinit var events: EventChannel
  private lateinit var context: Context
  /**
   * One thread means a cancel sent after an enqueue always sees the merged record.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  // 注册通道，并将中断的 preparing 任务标记为失败
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "bubble_app/video_upload")
    events = EventChannel(binding.binaryMessenger, "bubble_app/video_upload/events")
    channel.setMethodCallHandler(this)
    events.setStreamHandler(this)
    // 引擎重新附加後 preparing 狀態無法繼續，標記為可重試的失敗
    VideoUploadStore.all(context).filter { it.optString("state") == "preparing" }.forEach {
      it.put("state", "failed").put("error", JSONObject()
        .put("message", "發送準備被中斷，請重試")
        .put("retryable", true))
      VideoUploadStore.save(context, it)
    }
  }

  // 解除处理程序、清除事件接收器并关闭线程池
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    events.setStreamHandler(null)
    VideoUploadStore.sink = null
    // Queued calls still finish, but new tasks are not accepted.
    executor.shutdown()
  }

  // 重新附加仅替换UI接收器，而不触及Job调度或文件
  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    VideoUploadStore.sink = events
  }

  // 取消监听时清除事件接收器
  override fun onCancel(arguments: Any?) {
    VideoUploadStore.sink = null
  }

  // 在工作线程执行所有方法，只在主线程回调 Flutter 结果
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Arguments that are null or not a map become an empty object, so the getString calls below
    // throw and are reported as errors.
    val args = JSONObject((call.arguments as? Map<*, *>) ?: emptyMap<String, Any>())
    executor.execute {
      try {
        val output: Any? = when (call.method) {
        "prepare" -> VideoUploadStore.prepare(context, args).toMap()
        "enqueue" -> {
          VideoUploadStore.merge(context, args)
          // The record is stored before the job is scheduled, so it already exists when the job
          // can start.
          VideoUploadScheduler.schedule(context, args.getString("clientRequestId"))
          null
        }
        "cancel" -> {
          // An unknown id is ignored, and the call still succeeds with null.
          VideoUploadStore.find(context, args.getString("id"))?.let { task ->
            task.put("state", "cancelled").put("cancelPending", true).put("cancelRejected", false)
            VideoUploadStore.save(context, task)
            // Any existing job for the id is dropped before a new one is scheduled.
            VideoUploadScheduler.cancel(context, task.getString("clientRequestId"))
            VideoUploadScheduler.schedule(context, task.getString("clientRequestId"), true)
          }
          null
        }
        "retry" -> {
          // Unlike cancel, a missing task here is reported to Flutter as an error.
          val task = VideoUploadStore.find(context, args.getString("id"))
            ?: throw IllegalStateException("找不到上傳任務")
          task.put("state", "uploading")
          task.remove("error")
          VideoUploadStore.save(context, task)
          VideoUploadScheduler.schedule(context, task.getString("clientRequestId"), true)
          null
        }
        "tasks" -> {
          // optString gives an empty string when the owner is absent, so only tasks whose owner is
          // also missing or empty match then.
          val owner = args.optString("owner")
          VideoUploadStore.all(context).filter { it.optString("owner") == owner }.map {
            VideoUploadStore.publicTask(it).toMap()
          }
        }
        "markFailed" -> {
          VideoUploadStore.find(context, args.getString("id"))?.let {
            // A missing message is stored as an empty string.
            it.put("state", "failed").put("error", JSONObject()
              .put("message", args.optString("message")).put("retryable", true))
            VideoUploadStore.save(context, it)
          }
          null
        }
        "reconcile" -> {
          val uploads = args.optJSONArray("uploads") ?: JSONArray()
          val owner = args.optString("owner")
          for (index in 0 until uploads.length()) {
            val incoming = uploads.getJSONObject(index)
            val existing = VideoUploadStore.find(context, incoming.optString("clientRequestId"))
            // Reconcile only updates records already known locally for this owner and never
            // creates tasks.
            if (existing == null || existing.optString("owner") != owner) continue
            // 本機已取消的任務只在後端回報 published/publishing/cancelled 時才接受更新，並清除 cancelPending。
            if (existing.optString("state") == "cancelled") {
              // Example: if the local record is cancelled and the backend reports uploading, the
              // entry is skipped.
              if (incoming.optString("state") !in listOf("published", "publishing", "cancelled")) continue
              incoming.put("cancelPending", false)
            }
            // 上傳中的後端快照不覆蓋本機 parts 進度。
            if (incoming.optString("state") == "uploading") {
              incoming.remove("parts")
              // 本機已標記 failed 時保留失敗狀態與錯誤。
              if (existing.optString("state") == "failed" && existing.has("id")) {
                // The failure is kept only when the local record has an id.
                incoming.put("state", "failed").put("error", existing.opt("error"))
              }
            }
            val saved = VideoUploadStore.merge(context, incoming)
            // 仍在上傳的任務重新排程。
            if (saved.optString("state") == "uploading") {
              VideoUploadScheduler.schedule(context, saved.getString("clientRequestId"))
            }
          }
          null
        }
        "activateOwner" -> {
          val owner = args.optString("owner")
          // commit() 在工作執行緒同步寫入。
          context.getSharedPreferences("video_upload", Context.MODE_PRIVATE)
            .edit().putString("owner", owner).commit()
          // Jobs for other owners are cancelled but their records stay. This owner's uploading
          // tasks, and tasks still waiting on a cancel, are scheduled again.
          VideoUploadStore.all(context).forEach {
            if (it.optString("owner") != owner) {
              VideoUploadScheduler.cancel(context, it.getString("clientRequestId"))
            } else if (it.optString("state") == "uploading" || it.optBoolean("cancelPending")) {
              VideoUploadScheduler.schedule(context, it.getString("clientRequestId"))
            }
          }
          null
        }
          else -> throw UnsupportedOperationException(call.method)
        }
        // The result is replied to on the main looper, not on the worker thread.
        Handler(Looper.getMainLooper()).post { result.success(output) }
      } catch (error: Exception) {
        // Every exception, including an unknown method or a missing JSON key, is reported with the
        // code VIDEO_UPLOAD and its message.
        Handler(Looper.getMainLooper()).post { result.error("VIDEO_UPLOAD", error.message, null) }
      }
    }
  }
}

// Converts JSON into maps and lists for the method channel, turning JSONObject.NULL into null
internal fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
  when (val value = get(key)) {
    // NULL is matched before the type branches, so it reaches the channel as null rather than as
    // the JSONObject.NULL object.
    JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> List(value.length()) {
      // Objects inside an array become maps, NULL items become null, and every other item passes
      // through as it is.
      when (val item = value.get(it)) {
        is JSONObject -> item.toMap()
        JSONObject.NULL -> null
        else -> item
      }
    }
    else -> value
  }
}
