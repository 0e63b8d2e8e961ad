/*
 * Exercises the video-upload channel under Robolectric against a local UploadServer. The usual
 * path starts with prepare, which copies the source into no-backup storage. Next, createUpload
 * makes the upload on the server as Dart would. Then enqueue leaves a JobScheduler job whose
 * extras carry the clientRequestId as key, and Host.runJob runs it. Results are read back from
 * VideoUploadStore, the scheduler's pending jobs, the server's record and the channel replies;
 * each test gets its own server and activity, with user-1 made active first.
 */
package com.example.bubble_app

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import com.example.upload_server.UploadServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VideoUploadPluginTest {
  private val server = UploadServer()
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val messenger = activity.flutterEngine.dartExecutor
  private val scheduler = activity.getSystemService(JobScheduler::class.java)!!
  private val owner = "user-1"

  @Before
  fun activate() {
    call("activateOwner", mapOf("owner" to owner))
  }

  @After
  fun close() = server.close()

  private fun call(method: String, arguments: Any? = emptyMap<String, Any>()) =
    Host.call(messenger, "bubble_app/video_upload", method, arguments)

  /**
   * Fails with a NullPointerException when no task has this key.
   */
  private fun task(key: String) = VideoUploadStore.find(activity, key)!!

  /**
   * A job counts as pending when its extras key equals the clientRequestId.
   */
  private fun pending(key: String) = scheduler.allPendingJobs.any { it.extras.getString("key") == key }

  private fun source(key: String, size: Int = 300_000) = File(activity.cacheDir, key).apply { writeBytes(Random.nextBytes(size)) }

  private fun prepare(key: String, taskOwner: String = owner) =
    call("prepare", mapOf("clientRequestId" to key, "sourcePath" to source(key).path, "maxBytes" to 1_000_000, "owner" to taskOwner))

  /** What the Dart side does: prepare, create the upload on the server, enqueue. Answers the upload's id. */
  private fun enqueue(key: String, taskOwner: String = owner): String {
    prepare(key, taskOwner)
    // 300,000 bytes in 131,072-byte parts make three parts: 131,072, 131,072 and 37,856.
    val created = Host.createUpload(server.baseUrl, key, 300_000, 128 * 1024)
    // enqueue takes the server's creation response plus apiBaseUrl and owner, and succeeds with a
    // null value.
    assertEquals(Reply(null), call("enqueue", created.toMap() + mapOf("apiBaseUrl" to server.baseUrl, "owner" to taskOwner)))
    return created.getString("id")
  }

  @Test
  fun prepareCopiesTheSourceAndAnswersThePublicTask() {
    val source = source("movie")
    val reply = call("prepare", mapOf("clientRequestId" to "p-1", "sourcePath" to source.path, "maxBytes" to 1_000_000,
      "owner" to owner, "uploadToken" to "t", "uploadUrl" to "u", "apiBaseUrl" to "a")).value as Map<*, *>
    // The copy lives under noBackupFilesDir/video_uploads/<clientRequestId>/source.
    val copy = File(activity.noBackupFilesDir, "video_uploads/p-1/source")
    assertTrue(copy.readBytes().contentEquals(source.readBytes()))
    assertEquals(listOf(copy.path, 300_000, "preparing"), listOf(reply["sourcePath"], reply["size"], reply["state"]))
    // The token, URLs and owner sent with prepare do not appear in the answered task.
    assertTrue(reply.keys.none { it in listOf("uploadToken", "uploadUrl", "apiBaseUrl", "owner") })
    assertEquals("preparing", task("p-1").getString("state"))

    // No owner is given here, and prepare answers with the missing-file error.
    val missing = mapOf("clientRequestId" to "p-2", "sourcePath" to "/missing", "maxBytes" to 1_000_000)
    assertEquals(Reply(null, "VIDEO_UPLOAD", "找不到視頻檔案，請重新選取"), call("prepare", missing))
    assertEquals(Reply(null, "VIDEO_UPLOAD", "視頻檔案超過大小上限"), call("prepare", missing + mapOf("sourcePath" to source.path, "maxBytes" to 10)))
  }

  @Test
  fun enqueuedJobUploadsEveryPartAndPublishes() {
    val id = enqueue("v-1")
    // Read before the run, since publishing deletes the task's folder.
    val bytes = File(task("v-1").getString("sourcePath")).readBytes()
    assertFalse(Host.runJob(activity, "v-1"))

    val record = server.record(id)
    assertEquals("published", record.getString("state"))
    val etags = (0 until 3).map { record.getJSONArray("parts").getJSONObject(it).getString("etag") }
    // Each etag is the SHA-256 of its part: bytes 0–131,072, then 131,072–262,144, then
    // 262,144–300,000.
    assertEquals((0 until 3).map { VideoUploadPart.sha256(bytes.copyOfRange(it * 131_072, minOf(bytes.size, (it + 1) * 131_072))) }, etags)
    assertEquals(listOf("published", 300_000L), task("v-1").let { listOf(it.getString("state"), it.getLong("uploadedBytes")) })
    assertFalse(File(activity.noBackupFilesDir, "video_uploads/v-1").exists())
  }

  @Test
  fun jobRenewsAReplacedTokenRetriesTransientFailuresAndStopsOnAChangedSource() {
    val renewed = enqueue("renewed")
    // The server swaps the token, yet the run still publishes, so the job renews it.
    server.replaceToken(renewed)
    assertFalse(Host.runJob(activity, "renewed"))
    assertEquals("published", server.record(renewed).getString("state"))

    enqueue("changed")
    // One appended byte changes the copied source, so the task fails as not retryable and the job
    // is not rescheduled.
    File(task("changed").getString("sourcePath")).appendBytes(byteArrayOf(1))
    assertFalse(Host.runJob(activity, "changed"))
    assertEquals("failed", task("changed").getString("state"))
    assertEquals("視頻來源已改變，請重新選取", task("changed").getJSONObject("error").getString("message"))
    assertFalse(task("changed").getJSONObject("error").getBoolean("retryable"))

    enqueue("offline")
    // With the server gone, the job asks to be rescheduled and the task stays uploading with a
    // retryable TRANSFER_FAILED error.
    server.close()
    assertTrue(Host.runJob(activity, "offline"))
    val offline = task("offline")
    assertEquals("uploading", offline.getString("state"))
    assertEquals(listOf("TRANSFER_FAILED", true), offline.getJSONObject("error").let { listOf(it.getString("code"), it.getBoolean("retryable")) })
  }

  @Test
  fun workManagerUploadsWhenJobSchedulerRefuses() {
    // Makes scheduling fail for the job id the test expects for w-1: the key's hash masked to its
    // low 24 bits, ORed with 0x56000000.
    shadowOf(scheduler).failOnJob(("w-1".hashCode() and 0x00ffffff) or 0x56000000)
    val id = enqueue("w-1")
    // No job stays pending with JobScheduler, yet the task still reaches published while the
    // looper idles.
    assertFalse(pending("w-1"))
    Host.idleUntil { task("w-1").getString("state") == "published" }
    assertEquals("published", server.record(id).getString("state"))
    // A notification with id 49000 is posted along the way.
    assertNotNull(shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(49000))
  }

  @Test
  fun cancelIsSettledWithTheServerOnTheNextRun() {
    val id = enqueue("c-1")
    // Cancelling by server id only flags cancelPending; the next run settles it with the server,
    // clears the flag and deletes the folder.
    call("cancel", mapOf("id" to id))
    assertTrue(task("c-1").getBoolean("cancelPending"))
    assertFalse(Host.runJob(activity, "c-1"))
    assertEquals("cancelled", server.record(id).getString("state"))
    assertEquals(listOf("cancelled", false), task("c-1").let { listOf(it.getString("state"), it.getBoolean("cancelPending")) })
    assertFalse(File(activity.noBackupFilesDir, "video_uploads/c-1").exists())

    val published = enqueue("c-2")
    Host.runJob(activity, "c-2")
    // Cancelling by clientRequestId after publishing marks the task cancelled locally. The next
    // run finds the server published, restores published and sets cancelRejected.
    call("cancel", mapOf("id" to "c-2"))
    assertEquals("cancelled", task("c-2").getString("state"))
    Host.runJob(activity, "c-2")
    assertEquals("published", server.record(published).getString("state"))
    assertEquals(listOf("published", true, false), task("c-2").let { listOf(it.getString("state"), it.getBoolean("cancelRejected"), it.getBoolean("cancelPending")) })
  }

  @Test
  fun retryResumesAFailedTask() {
    val id = enqueue("r-1")
    // markFailed is given the clientRequestId and retry is given the server id; both find the same
    // task.
    call("markFailed", mapOf("id" to "r-1", "message" to "stopped"))
    assertEquals(Reply(null), call("retry", mapOf("id" to id)))
    assertEquals("uploading", task("r-1").getString("state"))
    // Retry drops the old error and returns the task to uploading.
    assertFalse(task("r-1").has("error"))
    assertFalse(Host.runJob(activity, "r-1"))
    assertEquals("published", server.record(id).getString("state"))
    assertEquals(Reply(null, "VIDEO_UPLOAD", "找不到上傳任務"), call("retry", mapOf("id" to "nobody")))
  }

  @Test
  fun tasksListsTheOwnersTasksWithoutSecrets() {
    enqueue("t-1")
    // A task prepared for another owner is left out.
    prepare("t-2", "someone-else")
    val tasks = call("tasks", mapOf("owner" to owner)).value as List<*>
    assertEquals(listOf("t-1"), tasks.map { (it as Map<*, *>)["clientRequestId"] })
    assertTrue((tasks[0] as Map<*, *>).keys.none { it in listOf("uploadToken", "uploadUrl", "apiBaseUrl", "owner") })
  }

  @Test
  fun markFailedMakesTheTaskRetryable() {
    enqueue("f-1")
    call("markFailed", mapOf("id" to "f-1", "message" to "no network"))
    assertEquals("failed", task("f-1").getString("state"))
    assertEquals(listOf("no network", true), task("f-1").getJSONObject("error").let { listOf(it.getString("message"), it.getBoolean("retryable")) })
  }

  /**
   * Sends the active owner's server snapshots in the uploads list.
   */
  private fun reconcile(vararg uploads: Map<String, Any>) = call("reconcile", mapOf("owner" to owner, "uploads" to uploads.toList()))

  @Test
  fun reconcileMergesTheServersSnapshotsByTheRules() {
    enqueue("cancelled")
    call("cancel", mapOf("id" to "cancelled"))
    enqueue("parts")
    // Merges one 131,072-byte part into the local task for the key parts.
    VideoUploadStore.merge(activity, JSONObject().put("clientRequestId", "parts").put("parts", JSONArray().put(JSONObject().put("partNumber", 1).put("size", 131_072))))
    enqueue("failed")
    call("markFailed", mapOf("id" to "failed", "message" to "lost"))
    prepare("other", "someone-else")
    // Clears every job, so pending afterwards shows only what reconcile scheduled.
    scheduler.cancelAll()

    fun snapshot(key: String, state: String) = mapOf("clientRequestId" to key, "state" to state, "parts" to emptyList<Any>())
    // Expected merges: unknown keys are not added and another owner's task is untouched. A local
    // cancel or failure outlasts an uploading snapshot, and local parts are kept though the
    // snapshot lists none.
    reconcile(snapshot("unknown", "published"), snapshot("other", "published"), snapshot("cancelled", "uploading"),
      snapshot("parts", "uploading"), snapshot("failed", "uploading"))
    assertEquals(null, VideoUploadStore.find(activity, "unknown"))
    assertEquals("preparing", task("other").getString("state"))
    assertEquals(listOf("cancelled", true), task("cancelled").let { listOf(it.getString("state"), it.getBoolean("cancelPending")) })
    assertEquals(131_072L, task("parts").getLong("uploadedBytes"))
    assertEquals(listOf("failed", "lost"), task("failed").let { listOf(it.getString("state"), it.getJSONObject("error").getString("message")) })
    // Of the three, only parts is scheduled again.
    assertEquals(listOf(false, true, false), listOf("cancelled", "parts", "failed").map { pending(it) })

    // A published snapshot does override the pending cancel.
    reconcile(snapshot("cancelled", "published"))
    assertEquals(listOf("published", false), task("cancelled").let { listOf(it.getString("state"), it.getBoolean("cancelPending")) })
  }

  @Test
  fun activateOwnerCancelsOtherOwnersJobsAndSchedulesItsOwn() {
    enqueue("mine")
    enqueue("cancelling")
    call("cancel", mapOf("id" to "cancelling"))
    enqueue("theirs", "user-2")
    scheduler.cancelAll()
    // Switching to user-2 stores it under owner in the video_upload preferences and schedules only
    // user-2's jobs.
    call("activateOwner", mapOf("owner" to "user-2"))
    assertEquals("user-2", activity.getSharedPreferences("video_upload", Context.MODE_PRIVATE).getString("owner", null))
    assertEquals(listOf(false, false, true), listOf("mine", "cancelling", "theirs").map { pending(it) })

    call("activateOwner", mapOf("owner" to owner))
    // Switching back schedules both user-1 jobs, including the pending cancel, and unschedules
    // user-2's, whose state stays uploading.
    assertEquals(listOf(true, true, false), listOf("mine", "cancelling", "theirs").map { pending(it) })
    assertEquals("uploading", task("theirs").getString("state"))
  }

  @Test
  fun eventsReachTheListenerUntilItCancels() {
    enqueue("e-1")
    val events = mutableListOf<Any?>()
    // Events arrive without a payload here; null is recorded as the text null.
    messenger.listen("bubble_app/video_upload/events", null) { events.add(it ?: "null") }
    call("markFailed", mapOf("id" to "e-1", "message" to "x"))
    assertEquals(listOf("null"), events)
    messenger.cancel("bubble_app/video_upload/events", null)
    call("markFailed", mapOf("id" to "e-1", "message" to "y"))
    // After cancel, the second markFailed sends nothing.
    assertEquals(1, events.size)
  }

  @Test
  fun reattachingMarksInterruptedPreparationsFailed() {
    prepare("a-1")
    // Building a second activity configures a new engine with a new plugin. That fails the
    // still-preparing task with a retryable interrupted-preparation message.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals("failed", task("a-1").getString("state"))
    assertEquals(listOf("發送準備被中斷，請重試", true), task("a-1").getJSONObject("error").let { listOf(it.getString("message"), it.getBoolean("retryable")) })
  }

  @Test
  fun aUsersStopPausesTheTaskWithoutReschedule() {
    enqueue("s-1")
    val service = Robolectric.buildService(VideoUploadJobService::class.java).create().get()
    val parameters = Host.jobParameters(activity, "s-1")
    // A timeout stop asks for a reschedule and keeps the task uploading; only a user stop returns
    // false and fails the task with a retryable paused message.
    parameters.setStopReason(JobParameters.STOP_REASON_TIMEOUT, 0, null)
    assertTrue(service.onStopJob(parameters))
    assertEquals("uploading", task("s-1").getString("state"))
    parameters.setStopReason(JobParameters.STOP_REASON_USER, 0, null)
    assertFalse(service.onStopJob(parameters))
    assertEquals("failed", task("s-1").getString("state"))
    assertEquals(listOf("上傳已暫停，點重試繼續", true), task("s-1").getJSONObject("error").let { listOf(it.getString("message"), it.getBoolean("retryable")) })
  }

  @Test
  fun channelAnswersErrorsAsVideoUpload() {
    // A missing id yields VIDEO_UPLOAD with a message naming id. An unknown method also yields
    // VIDEO_UPLOAD, with the method name as message, not notImplemented.
    assertEquals("VIDEO_UPLOAD", call("retry").code)
    assertTrue(call("retry").message!!.contains("id"))
    assertEquals(Reply(null, "VIDEO_UPLOAD", "rename"), call("rename"))
  }
}
