// Plays the host's part for the example and the tests: Dart's side of a channel, the Dart side's
// call that creates an upload on the server, and Android's run of a pending job.
package com.example.bubble_app

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

data class Reply(val value: Any?, val code: String? = null, val message: String? = null)

object Host {
  /** Calls a method as Dart would and idles the main looper until the reply comes. */
  fun call(messenger: BinaryMessenger, channel: String, method: String, arguments: Any? = null): Reply {
    var reply: Reply? = null
    messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
      override fun success(result: Any?) { reply = Reply(result) }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(null, errorCode, errorMessage) }
      override fun notImplemented() { reply = Reply(null, "notImplemented") }
    })
    idleUntil { reply != null }
    return reply!!
  }

  fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  /** What the Dart side does before enqueue: creates the upload on the server. */
  fun createUpload(baseUrl: String, clientRequestId: String, size: Long, partSize: Int): JSONObject =
    (URL("$baseUrl/videos/uploads").openConnection() as HttpURLConnection).run {
      requestMethod = "POST"
      doOutput = true
      outputStream.use { it.write(JSONObject().put("clientRequestId", clientRequestId).put("size", size).put("partSize", partSize).toString().toByteArray()) }
      JSONObject(inputStream.bufferedReader().use { it.readText() })
    }

  /** The parameters Android hands VideoUploadJobService for the job pending for the key. */
  fun jobParameters(context: Context, key: String): JobParameters {
    val job = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single { it.extras.getString("key") == key }
    return JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, job.isUserInitiated, null, null, null)
  }

  /**
   * Runs the job pending for the key as Android would: starts VideoUploadJobService with the job's
   * extras, waits for jobFinished and answers whether it asked to be rescheduled. A job that is not
   * rescheduled leaves the pending list.
   */
  fun runJob(context: Context, key: String): Boolean {
    val parameters = jobParameters(context, key)
    val service = Robolectric.buildService(VideoUploadJobService::class.java).create().get()
    check(service.onStartJob(parameters))
    idleUntil { shadowOf(service).isJobFinished }
    val reschedule = shadowOf(service).isRescheduleNeeded
    if (!reschedule) context.getSystemService(JobScheduler::class.java)!!.cancel(parameters.jobId)
    return reschedule
  }
}
