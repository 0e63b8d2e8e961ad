/*
 * Checks that one activity's engine answers on both channels: metadata for a 3 × 2 PNG reports its
 * size and a single frame, and an owner with no tasks gets an empty list.
 */
package com.example.bubble_app

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun answersOnBothChannels() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val messenger = activity.flutterEngine.dartExecutor
    val image = File(activity.cacheDir, "small.png")
    // A blank bitmap is enough, since only size and frame count are checked.
    image.outputStream().use { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

    val metadata = Host.call(messenger, "bubble/image_tools", "metadata", mapOf("path" to image.path)).value as Map<*, *>
    assertEquals(listOf(3, 2, 1), listOf(metadata["width"], metadata["height"], metadata["frames"]))
    assertEquals(Reply(emptyList<Any>()), Host.call(messenger, "bubble_app/video_upload", "tasks", mapOf("owner" to "u")))
  }
}
