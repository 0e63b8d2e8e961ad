/*
 * Drives the image-tools channel through a real MainActivity engine under Robolectric. Inputs are
 * built in memory as PNG, JPEG or WebP bitmaps, plus hand-made PNG and RIFF chunks that turn a
 * still image into an animated one. Each test writes files to the cache directory, calls metadata,
 * render or tile through Host.call, and checks the reply map or the decoded pixels within a colour
 * tolerance.
 */
package com.cybetix.image_tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import com.example.bubble_app.Host
import com.example.bubble_app.MainActivity
import com.example.bubble_app.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
class BubbleImageToolsPluginTest {
  /**
   * JUnit makes one instance per test, so each test builds a fresh activity and engine.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val messenger = activity.flutterEngine.dartExecutor

  private fun call(method: String, arguments: Any?) = Host.call(messenger, "bubble/image_tools", method, arguments)

  /**
   * Writes the bytes to cacheDir/name, replacing any earlier file of that name, and answers the
   * path.
   */
  private fun file(name: String, bytes: ByteArray) = File(activity.cacheDir, name).apply { writeBytes(bytes) }.path

  private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat) =
    ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()

  private fun bitmap(width: Int, height: Int, color: (Int, Int) -> Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
    for (x in 0 until width) for (y in 0 until height) setPixel(x, y, color(x, y))
  }

  private fun png(name: String, bitmap: Bitmap) = file(name, encode(bitmap, Bitmap.CompressFormat.PNG))

  private fun word(value: Int, order: ByteOrder) = ByteBuffer.allocate(4).order(order).putInt(value).array()

  /**
   * A PNG chunk is the big-endian payload length, then the type, then the payload, then the CRC-32
   * of type plus payload; toInt keeps the CRC's low 32 bits.
   */
  private fun pngChunk(type: String, payload: ByteArray) = word(payload.size, ByteOrder.BIG_ENDIAN) + type.toByteArray() + payload +
    word(CRC32().apply { update(type.toByteArray()); update(payload) }.value.toInt(), ByteOrder.BIG_ENDIAN)

  /**
   * A RIFF chunk is the type, the little-endian payload length and the payload, plus one zero byte
   * when the length is odd (size and 1), so a 5-byte payload takes 6.
   */
  private fun riffChunk(type: String, payload: ByteArray) =
    type.toByteArray() + word(payload.size, ByteOrder.LITTLE_ENDIAN) + payload + ByteArray(payload.size and 1)

  /**
   * Folds the chunks onto the WEBP tag, then prefixes RIFF and the little-endian length of that
   * tag plus the chunks.
   */
  private fun webp(vararg chunks: ByteArray) = chunks.fold("WEBP".toByteArray(), ByteArray::plus)
    .let { "RIFF".toByteArray() + word(it.size, ByteOrder.LITTLE_ENDIAN) + it }

  private var outputs = 0

  private fun render(path: String, width: Int, height: Int, recipe: Map<String, Any>, maxFileBytes: Long = 8_388_608) =
    call("render", mapOf("path" to path, "destination" to File(activity.cacheDir, "out${outputs++}").path,
      "width" to width, "height" to height, "recipe" to recipe, "maxFileBytes" to maxFileBytes))

  private fun decoded(reply: Reply) = BitmapFactory.decodeFile((reply.value as Map<*, *>)["path"] as String)

  /**
   * Passes when red, green and blue each lie within 59 of the expected colour, ignoring alpha; for
   * example, (30, 10, 200) counts as blue.
   */
  private fun assertColor(expected: Int, bitmap: Bitmap, x: Int, y: Int) {
    val actual = bitmap.getPixel(x, y)
    assertTrue("pixel $x,$y is ${Integer.toHexString(actual)}", listOf(Color::red, Color::green, Color::blue)
      .all { Math.abs(it(actual) - it(expected)) < 60 })
  }

  private val red by lazy { bitmap(30, 20) { _, _ -> Color.RED } }
  private val still by lazy { encode(red, Bitmap.CompressFormat.PNG) }
  /**
   * The acTL payload is a frame count of 3, then a play count of 0, both big-endian. The 33 bytes
   * are the 8-byte signature plus the 25-byte IHDR chunk.
   */
  private val animatedPng by lazy {
    // acTL goes after the 33 bytes of signature and IHDR.
    still.copyOf(33) + pngChunk("acTL", byteArrayOf(0, 0, 0, 3, 0, 0, 0, 0)) + still.copyOfRange(33, still.size)
  }

  private fun metadata(path: String) = call("metadata", mapOf("path" to path)).value as Map<*, *>

  @Test
  fun metadataReadsSizeOrientationAndFrames() {
    assertEquals(mapOf("width" to 30, "height" to 20, "orientation" to 0, "frames" to 1), metadata(file("still.png", still)))
    val jpeg = file("photo.jpg", encode(red, Bitmap.CompressFormat.JPEG))
    assertEquals(listOf(30, 20), metadata(jpeg).let { listOf(it["width"], it["height"]) })
    // EXIF orientation 6 is a 90° clockwise turn, so the answered size becomes 20 × 30.
    ExifInterface(jpeg).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
    assertEquals(listOf(20, 30, 6), metadata(jpeg).let { listOf(it["width"], it["height"], it["orientation"]) })

    assertEquals(3, metadata(file("animated.png", animatedPng))["frames"])
    val lossless = encode(red, Bitmap.CompressFormat.WEBP_LOSSLESS)
    // Cuts the VP8L chunk out of the lossless encode; ISO-8859-1 maps each byte to one char, so
    // the text index equals the byte offset.
    val frame = lossless.copyOfRange(String(lossless, Charsets.ISO_8859_1).indexOf("VP8L"), lossless.size)
    // These are the canvas width and height minus one as 24-bit little-endian values: 29 and 19
    // give 30 × 20.
    val size = byteArrayOf(29, 0, 0, 19, 0, 0)
    val anim = riffChunk("ANIM", ByteArray(6))
    assertEquals(1, metadata(file("still.webp", lossless))["frames"])
    assertEquals(2, metadata(file("anim.webp", webp(frame, anim)))["frames"])
    // VP8X flags byte 2 sets the animation bit. The ANMF payload is zero X and Y offsets, the
    // size, a 24-bit duration of 100 and a zero flags byte, then the frame.
    val animatedWebp = webp(riffChunk("VP8X", byteArrayOf(2, 0, 0, 0) + size), anim,
      riffChunk("ANMF", ByteArray(6) + size + byteArrayOf(100, 0, 0, 0) + frame))
    assertEquals(2, metadata(file("animated.webp", animatedWebp))["frames"])

    // A PNG cut right after IHDR still fails, so a readable header alone is not enough.
    assertEquals("PHOTO_PROCESSING", call("metadata", mapOf("path" to file("broken.png", still.copyOf(33)))).code)
    assertEquals(Reply(null, "PHOTO_PROCESSING", "無法讀取圖片，請重新選擇"), call("metadata", mapOf("path" to file("broken.jpg", ByteArray(64)))))
  }

  @Test
  fun renderCropsTurnsAndEncodesOpaqueSourcesAsJpeg() {
    val source = file("halves.jpg", encode(bitmap(200, 100) { x, _ -> if (x < 100) Color.RED else Color.BLUE }, Bitmap.CompressFormat.JPEG))
    // A quarter turn puts the blue right half at the bottom, which the crop keeps.
    val reply = render(source, 50, 60, mapOf("quarterTurns" to 1, "crop" to listOf(0, 0.5, 1, 0.5)), maxFileBytes = 20_000)
    val output = reply.value as Map<*, *>
    assertEquals(listOf("image/jpeg", 50, 60), listOf(output["mimeType"], output["width"], output["height"]))
    assertTrue(output["byteSize"] as Long <= 20_000)
    val bitmap = decoded(reply)
    assertEquals(listOf(50, 60), listOf(bitmap.width, bitmap.height))
    assertColor(Color.BLUE, bitmap, 25, 5)
    assertColor(Color.BLUE, bitmap, 25, 55)

    // No 50 × 60 JPEG fits in 100 bytes, so the size error comes back.
    assertEquals("圖片超過 8 MiB，請調整圖片後重試", render(source, 50, 60, emptyMap(), maxFileBytes = 100).message)
    assertEquals("請選擇靜態圖片", render(file("animated.png", animatedPng), 50, 60, emptyMap()).message)
    assertEquals("裁剪範圍無效", render(source, 50, 60, mapOf("crop" to listOf(0, 0, 0, 1))).message)
    assertEquals("無法取得浮水印文字", render(source, 50, 60, mapOf("watermark" to mapOf("enabled" to true, "text" to " "))).message)
  }

  @Test
  fun renderDrawsEachStrokeShapeAndWatermarkStyle() {
    // The stripes are two pixels wide: x/2 % 2 makes columns 0–1 black, 2–3 white, and so on.
    val stripes = png("stripes.png", bitmap(200, 200) { x, _ -> if (x / 2 % 2 == 0) Color.BLACK else Color.WHITE })
    fun stroke(shape: String, color: Long, width: Double, vararg points: List<Double>) =
      mapOf("shape" to shape, "colorARGB" to color, "widthFraction" to width, "points" to points.toList())
    val reply = render(stripes, 200, 200, mapOf("strokes" to listOf(
      stroke("blur", 0xff000000, 0.1, listOf(0.1, 0.1), listOf(0.4, 0.1)),
      stroke("pen", 0xffff0000, 0.03, listOf(0.6, 0.2), listOf(0.8, 0.2)),
      stroke("rect", 0xff00ff00, 0.03, listOf(0.1, 0.5), listOf(0.4, 0.8)),
      stroke("oval", 0xff0000ff, 0.03, listOf(0.6, 0.5), listOf(0.9, 0.8)),
      stroke("line", 0xffffff00, 0.03, listOf(0.1, 0.9), listOf(0.4, 0.9)),
      stroke("arrow", 0xffff00ff, 0.03, listOf(0.6, 0.9), listOf(0.85, 0.9)),
    )))
    assertEquals("image/png", (reply.value as Map<*, *>)["mimeType"])
    val output = decoded(reply)
    // Points scale by 200, so the blur runs from (20, 20) to (80, 20) and is 20 px wide; averaging
    // the stripes there gives grey.
    assertColor(Color.GRAY, output, 50, 20)
    assertTrue(Color.red(output.getPixel(50, 60)) !in 40..215)
    assertColor(Color.RED, output, 140, 40)
    // The rect spans (20, 100) to (80, 160). Point (20, 130) is on its left edge, while (50, 130)
    // inside stays striped because the rect is not filled.
    assertColor(Color.GREEN, output, 20, 130)
    assertTrue(Color.green(output.getPixel(50, 130)) !in 40..215)
    assertColor(Color.BLUE, output, 120, 130)
    assertColor(Color.YELLOW, output, 50, 180)
    assertColor(Color.MAGENTA, output, 140, 180)
    // One side of the arrow's head, 30° back from its end.
    assertColor(Color.MAGENTA, output, 160, 174)

    val black = png("black.png", bitmap(200, 200) { _, _ -> Color.BLACK })
    val styles = listOf(
      mapOf("style" to "corner"),
      mapOf("style" to "cornerStamp", "gradientColors" to listOf(0xffff0000, 0xffff0000)),
      mapOf("style" to "diagonalRepeat", "opacity" to 0.3, "density" to 1.0),
    )
    // Reduces each style's output to its set of distinct RGB values, with alpha masked off by
    // 0xffffff.
    val marked = styles.map { style ->
      val bitmap = decoded(render(black, 200, 200, mapOf("watermark" to style + mapOf("enabled" to true, "text" to "bubble"))))
      IntArray(200 * 200).also { bitmap.getPixels(it, 0, 200, 0, 0, 200, 200) }.map { it and 0xffffff }.toSet()
    }
    assertTrue(marked.all { it.size > 1 })
    // Strong red appears only where cornerStamp was given a red gradient.
    assertTrue(marked[0].none { Color.red(it) > 90 && Color.green(it) < 30 })
    assertTrue(marked[1].any { Color.red(it) > 90 && Color.green(it) < 30 })
  }

  @Test
  fun tileDecodesARegionAtItsSample() {
    val source = png("long.png", bitmap(400, 300) { x, _ -> if (x < 200) Color.RED else Color.BLUE })
    val destination = File(activity.cacheDir, "tile").path
    // Asks for the source region at (x, 50), sized 100 × 100, decoded at sample 2 into 50 × 50.
    fun tile(x: Int) = call("tile", mapOf("path" to source, "destination" to destination, "x" to x, "y" to 50, "width" to 100, "height" to 100, "sample" to 2))
    // The region spans x 150–250, so the colour boundary at 200 lands at output x 25: output 10 is
    // source 170 (red), and 40 is source 230 (blue).
    val reply = tile(150)
    assertEquals(listOf("image/png", 50, 50), (reply.value as Map<*, *>).let { listOf(it["mimeType"], it["width"], it["height"]) })
    val bitmap = decoded(reply)
    assertColor(Color.RED, bitmap, 10, 25)
    assertColor(Color.BLUE, bitmap, 40, 25)

    // With destination.png already written, a call for another region answers an identical reply;
    // the file is deleted before the next case.
    assertEquals(reply, tile(0))
    File("$destination.png").delete()
    assertEquals(Reply(null, "PHOTO_PROCESSING", "長圖預覽範圍無效"), tile(500))
  }

  @Test
  fun channelAnswersBadArgumentsAndUnknownMethods() {
    assertEquals(Reply(null, "PHOTO_ARGUMENTS", "圖片參數無效"), call("metadata", "not a map"))
    assertEquals(Reply(null, "notImplemented"), call("crop", emptyMap<String, Any>()))
  }
}
