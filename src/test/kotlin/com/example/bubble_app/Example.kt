// The start: runs the app under Robolectric with the upload server stand-in, and plays the Dart
// side and Android's job scheduling. Run with `mvn test -Dtest=Example [-Dimage=FILE] [-Dvideo=FILE]`.
package com.example.bubble_app

import android.graphics.Bitmap
import android.graphics.Color
import com.example.upload_server.UploadServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class Example {
  /**
   * UploadServer's use block closes the server when run returns or throws.
   */
  @Test
  fun run() = UploadServer().use { server ->
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val messenger = activity.flutterEngine.dartExecutor
    var events = 0
    // Counts every event on the upload events channel; the total prints at the end.
    messenger.listen("bubble_app/video_upload/events", null) { events++ }

    // -Dimage picks an input; otherwise a 640 × 480 solid-colour PNG is written to the cache.
    val image = System.getProperty("image") ?: File(activity.cacheDir, "input.png").apply {
      val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
      outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path
    val images = "bubble/image_tools"
    println("metadata: " + Host.call(messenger, images, "metadata", mapOf("path" to image)))
    println("render: " + Host.call(messenger, images, "render", mapOf(
      "path" to image, "destination" to File(activity.cacheDir, "rendered").path, "width" to 300, "height" to 400,
      "recipe" to mapOf(
        "crop" to listOf(0.1, 0.1, 0.8, 0.8),
        "quarterTurns" to 1,
        "strokes" to listOf(mapOf("shape" to "arrow", "points" to listOf(listOf(0.2, 0.2), listOf(0.7, 0.7)), "colorARGB" to 0xffff0000)),
        "watermark" to mapOf("enabled" to true, "text" to "bubble", "style" to "corner"),
      ))))
    // Asks for the top-left 320 × 240 region at sample 2, so a 160 × 120 tile is expected.
    println("tile: " + Host.call(messenger, images, "tile", mapOf(
      "path" to image, "destination" to File(activity.cacheDir, "tile").path,
      "x" to 0, "y" to 0, "width" to 320, "height" to 240, "sample" to 2)))

    val uploads = "bubble_app/video_upload"
    // -Dvideo picks a source; otherwise 300,000 random bytes are written to the cache.
    val video = System.getProperty("video") ?: File(activity.cacheDir, "input.mp4").apply { writeBytes(Random.nextBytes(300_000)) }.path
    val key = "example-1"
    // As in the plugin tests, user-1 is made the active owner before its upload is prepared.
    println("activateOwner: " + Host.call(messenger, uploads, "activateOwner", mapOf("owner" to "user-1")))
    println("prepare: " + Host.call(messenger, uploads, "prepare", mapOf(
      "clientRequestId" to key, "sourcePath" to video, "maxBytes" to 100L * 1024 * 1024, "owner" to "user-1")))
    // Creates the upload as Dart would, with 128 KiB parts: 300,000 bytes make parts of 131,072,
    // 131,072 and 37,856.
    val created = Host.createUpload(server.baseUrl, key, File(video).length(), 128 * 1024)
    // enqueue receives the server's creation response merged with apiBaseUrl and owner.
    println("enqueue: " + Host.call(messenger, uploads, "enqueue", created.toMap() + mapOf("apiBaseUrl" to server.baseUrl, "owner" to "user-1")))
    // False means the job finished without asking to be rescheduled.
    println("job asked to be rescheduled: " + Host.runJob(activity, key))
    println("tasks: " + Host.call(messenger, uploads, "tasks", mapOf("owner" to "user-1")))
    println("events: $events")
    // Prints the server's own record of the upload, found by the id the server assigned.
    println("server: " + server.record(created.getString("id")))
  }
}
