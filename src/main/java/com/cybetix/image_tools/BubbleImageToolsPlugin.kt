/*
 * Answers three Flutter channel calls, render, tile and metadata, by running each on one
 * background thread and posting the reply back to the main looper. render decodes a still image no
 * larger than the request needs, then turns it by quarter turns, crops it, draws the requested
 * strokes and an optional watermark, and encodes the result to PNG or JPEG under a byte limit.
 * Blur strokes paint from a small, smoothed copy of the cropped area. tile decodes one sampled
 * region of a large image into a PNG and reuses that file if it already exists. metadata reports
 * the EXIF-oriented size, the orientation and a frame count read from PNG and WebP chunk headers.
 */
package com.cybetix.image_tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.exifinterface.media.ExifInterface

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.Executors

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Flutter plugin that decodes, edits and tiles images on a background thread. */
class BubbleImageToolsPlugin : FlutterPlugin, MethodCallHandler {
  /**
   * Assigned in onAttachedToEngine, which must run before the handler is cleared on detach.
   */
  private lateinit var channel: MethodChannel
  /**
   * One worker thread, so queued calls run one at a time in the order they arrive, and only one
   * image is being processed at any moment.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Replies to Flutter must go out on the platform thread, so each worker result is posted through
   * this handler.
   */
  private val main = Handler(Looper.getMainLooper())

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "bubble/image_tools")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    executor.shutdown()
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Arguments that are not a map are rejected at once on the calling thread, before any work is
    // queued.
    val args = call.arguments as? Map<*, *> ?: return result.error(
      "PHOTO_ARGUMENTS",
      "圖片參數無效",
      null,
    )
    executor.execute {
      try {
        // Unknown method names give null, which becomes notImplemented. The three known calls
        // always return a map.
        val value: Any? = when (call.method) {
          "render" -> render(args)
          "tile" -> tile(args)
          "metadata" -> metadata(args["path"] as String)
          else -> null
        }
        if (value == null) main.post { result.notImplemented() } else main.post { result.success(value) }
      } catch (error: Exception) {
        // Failed require checks land here with their own message, so the Dart side sees that text
        // under PHOTO_PROCESSING.
        main.post { result.error("PHOTO_PROCESSING", error.message ?: "無法處理圖片，請重試", null) }
      } catch (error: OutOfMemoryError) {
        // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch to
        // produce a reply.
        main.post { result.error("PHOTO_MEMORY", "圖片超出此裝置可處理範圍，請調整圖片後重試", null) }
      }
    }
  }

  /**
   * A missing key, or a value that is not a Number, gives the default. Dart ints and doubles both
   * arrive as Number.
   */
  private fun number(map: Map<*, *>, key: String, default: Double = 0.0) =
    (map[key] as? Number)?.toDouble() ?: default

  /**
   * An unreadable or absent EXIF block counts as normal orientation instead of failing the call.
   */
  private fun orientation(path: String) = try {
    ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
  } catch (error: Exception) {
    ExifInterface.ORIENTATION_NORMAL
  }

  /**
   * Reads only the header, which fills in the size and mime type. A size of zero or less means the
   * file could not be decoded, and the call fails with a message.
   */
  private fun bounds(path: String): BitmapFactory.Options {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, options)
    require(options.outWidth > 0 && options.outHeight > 0) { "無法讀取圖片，請重新選擇" }
    return options
  }

  private fun metadata(path: String): Map<String, Any> {
    val bounds = bounds(path)
    val orientation = orientation(path)
    // EXIF orientations 5 to 8 include a quarter turn, so the reported width and height are
    // swapped to match the displayed image.
    val rotated = orientation in 5..8
    return mapOf(
      "width" to if (rotated) bounds.outHeight else bounds.outWidth,
      "height" to if (rotated) bounds.outWidth else bounds.outHeight,
      "orientation" to orientation,
      "frames" to frameCount(path, bounds.outMimeType),
    )
  }

  /**
   * GIFs are reported as 2 without reading the file, and unlisted types as 1. render treats any
   * result other than 1 as not a still image.
   */
  private fun frameCount(path: String, mime: String?): Int {
    return when (mime) {
      "image/gif" -> 2
      "image/png" -> RandomAccessFile(path, "r").use { it.pngFrameCount() }
      "image/webp" -> RandomAccessFile(path, "r").use { it.webpFrameCount() }
      else -> 1
    }
  }

  /**
   * readInt is big-endian, so little-endian fields are byte-reversed, and the mask keeps the value
   * unsigned: bytes ff ff ff ff give 4294967295, not -1.
   */
  private fun RandomAccessFile.unsignedInt(littleEndian: Boolean = false): Long {
    val value = readInt()
    return (if (littleEndian) Integer.reverseBytes(value) else value).toLong() and 0xffff_ffffL
  }

  /**
   * Walks the chunks after the 12-byte header up to the end the header declares. It returns 2 on
   * the first marker chunk or flag found, and 1 if the walk reaches that end.
   */
  private fun RandomAccessFile.webpFrameCount(): Int {
    require(length() >= 12 && readInt() == 0x52494646) { "WebP 圖片標頭無效" }
    // The size field counts the bytes after itself, so adding 8 gives the end offset: a size of
    // 1000 means the chunks end at byte 1008.
    val chunkEnd = unsignedInt(littleEndian = true) + 8
    require(readInt() == 0x57454250 && chunkEnd >= 12 && chunkEnd <= length()) { "WebP 圖片標頭無效" }
    // The walk is capped at 4096 chunks. A file still unresolved after that ends with an error
    // instead of a long scan.
    repeat(4096) {
      // Landing exactly on the declared end means no marker was seen, so the image counts as one
      // frame.
      if (filePointer == chunkEnd) return 1
      require(chunkEnd - filePointer >= 8) { "WebP 圖片區塊不完整" }
      val type = readInt()
      val size = unsignedInt(littleEndian = true)
      val dataStart = filePointer
      // RIFF chunks are padded to an even size
      val chunkSize = size + (size and 1)
      // The padded chunk must fit before the declared end. A size of 7 pads to 8.
      require(chunkSize <= chunkEnd - dataStart) { "WebP 圖片區塊不完整" }
      if (type == 0x414e494d || type == 0x414e4d46) return 2
      // For this chunk type the first payload byte is a flag set, and bit value 2 being set
      // reports 2 frames.
      if (type == 0x56503858) {
        require(size >= 10) { "WebP 圖片標頭無效" }
        if ((readUnsignedByte() and 2) != 0) return 2
      }
      // The seek starts from dataStart, so a flag byte read above does not shift the position of
      // the next chunk.
      seek(dataStart + chunkSize)
    }
    error("圖片標頭過於複雜，請重新選擇")
  }

  /**
   * Checks the 8-byte PNG signature as two ints, then walks chunks laid out as length, type,
   * payload and a 4-byte checksum.
   */
  private fun RandomAccessFile.pngFrameCount(): Int {
    require(length() >= 8 && readInt() == -0x76afb1b9 && readInt() == 0x0d0a1a0a) { "PNG 圖片標頭無效" }
    repeat(4096) {
      // 12 bytes is the smallest chunk: length, type and checksum with an empty payload.
      require(length() - filePointer >= 12) { "PNG 圖片區塊不完整" }
      val size = unsignedInt()
      val type = readInt()
      val payloadStart = filePointer
      // The payload plus its 4-byte checksum must fit in what remains of the file, and lengths
      // above Int.MAX_VALUE are rejected.
      require(size <= Int.MAX_VALUE && 4 + size <= length() - payloadStart) { "PNG 圖片區塊不完整" }
      when (type) {
        0x49444154, 0x49454e44 -> return 1
        // This chunk must be exactly 8 bytes, and its first field is a count that must not be
        // zero. A count of 1 is raised to 2, so this chunk always marks the file as multi-frame: a
        // count of 1 gives 2, and 5 gives 5.
        0x6163544c -> {
          require(size == 8L) { "PNG 動畫標頭無效" }
          val count = unsignedInt()
          require(count > 0) { "PNG 動畫標頭無效" }
          return count.coerceIn(2, Int.MAX_VALUE.toLong()).toInt()
        }
        0x6663544c, 0x66644154 -> return 2
        else -> seek(payloadStart + size + 4)
      }
    }
    error("圖片標頭過於複雜，請重新選擇")
  }

  /**
   * The normal orientation, or any unknown value, returns the input unchanged. Otherwise a
   * transformed copy is made and the input is recycled, unless createBitmap returned that same
   * object.
   */
  private fun orientBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
    val matrix = Matrix().apply {
      when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
        // postScale applies after the rotation, so this turns 90 degrees and then mirrors
        // horizontally. Transverse does the same with a -90 degree turn.
        ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(-90f); postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
        else -> return bitmap
      }
    }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
      .also { if (it != bitmap) bitmap.recycle() }
  }

  /**
   * The scale is the smallest of four limits: 1 (never enlarge), required over the longest side,
   * 16380 over the longest side, and the square root of 16 million over the pixel count. For
   * 8000x6000 with required 2000, the candidates are 0.25, about 2.05 and about 0.577, so the
   * result is 2000x1500.
   */
  private fun decodeSize(width: Int, height: Int, required: Float): Pair<Int, Int> {
    val scale = minOf(
      1.0,
      required.toDouble() / max(width, height),
      16_380.0 / max(width, height),
      sqrt(16_000_000.0 / (width.toDouble() * height)),
    )
    return max(1, floor(width * scale).toInt()) to max(1, floor(height * scale).toInt())
  }

  /**
   * Uses ImageDecoder on API 28 and above. Older versions decode region by region and then apply
   * the EXIF orientation through orientBitmap.
   */
  private fun decodeBounded(path: String, bounds: BitmapFactory.Options, required: Float): Bitmap =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      ImageDecoder.decodeBitmap(ImageDecoder.createSource(File(path))) { decoder, info, _ ->
        val (width, height) = decodeSize(info.size.width, info.size.height, required)
        // A software allocation keeps the pixels in ordinary memory, which the later Canvas
        // drawing, BitmapShader and getPixels calls rely on.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
        decoder.setTargetSize(width, height)
      }
    } else orientBitmap(decodeLegacyRegions(path, bounds, required), orientation(path))

  /**
   * Decodes the image in square bands with a power-of-two sample and scales each band into its
   * share of an output sized by decodeSize, so the whole image is never decoded at full size.
   */
  private fun decodeLegacyRegions(path: String, bounds: BitmapFactory.Options, required: Float): Bitmap {
    val (targetWidth, targetHeight) = decodeSize(bounds.outWidth, bounds.outHeight, required)
    var sample = 1
    // Chooses the largest power of two that keeps both sides at or above the target. For 8000x6000
    // aimed at 2000x1500, 4 still gives 2000x1500 and 8 would give 1000x750, so the sample is 4.
    while (bounds.outWidth / (sample * 2) >= targetWidth && bounds.outHeight / (sample * 2) >= targetHeight) {
      sample *= 2
    }
    val decoder = BitmapRegionDecoder.newInstance(path, false) ?: error("無法解碼圖片")
    // If the output cannot be allocated, the region decoder is released before the error is
    // rethrown.
    val output = try {
      Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
    } catch (error: Throwable) {
      decoder.recycle()
      throw error
    }
    try {
      val canvas = Canvas(output)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
      // Each band covers 1024 times sample source pixels, so every decoded tile is about 1024
      // pixels per side plus its overlap.
      val band = 1024 * sample
      var top = 0
      while (top < bounds.outHeight) {
        var left = 0
        while (left < bounds.outWidth) {
          val right = minOf(bounds.outWidth, left + band)
          val bottom = minOf(bounds.outHeight, top + band)
          // Decode with a small overlap so scaled tiles meet without seams
          val source = Rect(
            maxOf(0, left - sample),
            maxOf(0, top - sample),
            minOf(bounds.outWidth, right + sample),
            minOf(bounds.outHeight, bottom + sample),
          )
          val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
          }
          val tile = decoder.decodeRegion(source, options) ?: error("無法解碼圖片區域")
          try {
            // The output's alpha flag follows whichever tile was decoded most recently.
            output.setHasAlpha(tile.hasAlpha())
            canvas.save()
            // Clips to the band's exact share of the output, so the overlap drawn below only feeds
            // edge filtering and never paints over neighbouring bands.
            canvas.clipRect(
              targetWidth * left.toFloat() / bounds.outWidth,
              targetHeight * top.toFloat() / bounds.outHeight,
              targetWidth * right.toFloat() / bounds.outWidth,
              targetHeight * bottom.toFloat() / bounds.outHeight,
            )
            // The destination is the enlarged source rectangle mapped into output coordinates, so
            // the overlap is scaled at the same rate as the band itself.
            canvas.drawBitmap(
              tile,
              null,
              RectF(
                targetWidth * source.left.toFloat() / bounds.outWidth,
                targetHeight * source.top.toFloat() / bounds.outHeight,
                targetWidth * source.right.toFloat() / bounds.outWidth,
                targetHeight * source.bottom.toFloat() / bounds.outHeight,
              ),
              paint,
            )
            canvas.restore()
          } finally {
            tile.recycle()
          }
          left = right
        }
        top = minOf(bounds.outHeight, top + band)
      }
    } catch (error: Throwable) {
      // On failure both bitmaps are released. On success only the decoder is released, and the
      // caller owns the returned output.
      decoder.recycle()
      output.recycle()
      throw error
    }
    decoder.recycle()
    return output
  }

  private fun render(args: Map<*, *>): Map<String, Any> {
    val path = args["path"] as String
    val targetWidth = number(args, "width").toInt()
    val targetHeight = number(args, "height").toInt()
    // These limits match the ones decodeSize applies: at most 16380 on a side and 16 million
    // pixels in total.
    require(
      targetWidth > 0 && targetHeight > 0 &&
        max(targetWidth, targetHeight) <= 16_380 &&
        targetWidth.toLong() * targetHeight <= 16_000_000L,
    ) { "圖片超出處理範圍" }
    // The reference size is the coordinate space of the watermark layout, and it defaults to the
    // output size.
    val previewWidth = number(args, "referenceWidth", targetWidth.toDouble()).toInt()
    val previewHeight = number(args, "referenceHeight", targetHeight.toDouble()).toInt()
    require(previewWidth in 1..16_380 && previewHeight in 1..16_380) { "浮水印尺寸無效" }
    val recipe = args["recipe"] as? Map<*, *> ?: emptyMap<String, Any>()
    // crop holds left, top, width and height as fractions of the turned image. The default is the
    // whole image.
    val crop = (recipe["crop"] as? List<*>)?.map { (it as Number).toFloat() }
      ?: listOf(0f, 0f, 1f, 1f)
    require(crop.size == 4 && crop[2] > 0f && crop[3] > 0f) { "裁剪範圍無效" }
    val bounds = bounds(path)
    require(frameCount(path, bounds.outMimeType) == 1) { "請選擇靜態圖片" }
    // Dividing the target by the crop fractions asks for enough pixels that the cropped area still
    // fills the output. A 1000x1000 target with a crop of 0.5 by 0.25 asks for 4000 on the longest
    // side.
    val source = decodeBounded(path, bounds, max(targetWidth / crop[2], targetHeight / crop[3]))
    // Wraps negative values into 0 to 3: -1 gives ((-1 % 4) + 4) % 4 = 3.
    val quarterTurns = ((number(recipe, "quarterTurns").toInt() % 4) + 4) % 4
    // The turn happens before the crop, so the crop fractions and stroke points refer to the
    // turned image.
    val turned = if (quarterTurns == 0) source else {
      Bitmap.createBitmap(
        source,
        0,
        0,
        source.width,
        source.height,
        Matrix().apply { setRotate(quarterTurns * 90f) },
        true,
      ).also { if (it != source) source.recycle() }
    }
    val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
    val hasAlpha = turned.hasAlpha()
    output.setHasAlpha(hasAlpha)
    var obscured: Bitmap? = null
    try {
      // Rounds to pixels and clamps, so left and top stay inside the image and right and bottom
      // are at least 1. An inverted result fails the next check. For a width of 1000, a left of
      // 0.2 and a crop width of 0.5 span pixels 200 to 700.
      val cropRect = Rect(
        (crop[0] * turned.width).roundToInt().coerceIn(0, turned.width - 1),
        (crop[1] * turned.height).roundToInt().coerceIn(0, turned.height - 1),
        ((crop[0] + crop[2]) * turned.width).roundToInt().coerceIn(1, turned.width),
        ((crop[1] + crop[3]) * turned.height).roundToInt().coerceIn(1, turned.height),
      )
      require(cropRect.width() > 0 && cropRect.height() > 0) { "裁剪範圍無效" }
      val canvas = Canvas(output)
      canvas.drawBitmap(
        turned,
        cropRect,
        Rect(0, 0, targetWidth, targetHeight),
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
      )
      // The blurred copy is built only when at least one stroke asks for blur.
      val strokes = recipe["strokes"] as? List<*> ?: emptyList<Any>()
      obscured = if (strokes.any { (it as? Map<*, *>)?.get("shape") == "blur" }) {
        obscuredPreview(turned, cropRect)
      } else {
        null
      }
      drawStrokes(strokes, canvas, targetWidth, targetHeight, turned.width, turned.height, crop, obscured)
      // The watermark is drawn in reference coordinates scaled to the output, so it matches the
      // preview layout. A reference of 500 on a 1000-pixel output scales by 2.
      canvas.save()
      canvas.scale(targetWidth.toFloat() / previewWidth, targetHeight.toFloat() / previewHeight)
      watermark(recipe["watermark"] as? Map<*, *> ?: emptyMap<String, Any>(), canvas, previewWidth, previewHeight)
      canvas.restore()
      // Recycled before encoding to free memory. The isRecycled check in finally avoids recycling
      // it a second time.
      turned.recycle()
      // Images with alpha are written as PNG and others as JPEG. The default limit is 8 x 1024 x
      // 1024 bytes.
      return write(output, args["destination"] as String, hasAlpha, number(args, "maxFileBytes", 8_388_608.0).toLong())
    } finally {
      obscured?.recycle()
      if (!turned.isRecycled) turned.recycle()
      output.recycle()
    }
  }

  /**
   * Shrinks the crop area until its shorter side is at most 96, its longer side at most 1024 and
   * its area at most 65536, then box-blurs it. A 2000x1000 crop gets scale 0.096, giving 192x96.
   */
  private fun obscuredPreview(source: Bitmap, crop: Rect): Bitmap {
    val scale = minOf(
      1.0,
      96.0 / minOf(crop.width(), crop.height()),
      1024.0 / max(crop.width(), crop.height()),
      sqrt(65_536.0 / (crop.width().toDouble() * crop.height())),
    )
    val width = max(1, floor(crop.width() * scale).toInt())
    val height = max(1, floor(crop.height() * scale).toInt())
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    try {
      Canvas(bitmap).drawBitmap(source, crop, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
      val pixels = IntArray(width * height)
      val scratch = IntArray(pixels.size)
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
      // Each round blurs horizontally into scratch and then vertically back into pixels, so the
      // final result is in pixels after the two rounds.
      repeat(2) {
        blurPixels(pixels, scratch, width, height, horizontal = true)
        blurPixels(scratch, pixels, width, height, horizontal = false)
      }
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    } catch (error: Throwable) {
      bitmap.recycle()
      throw error
    }
    return bitmap
  }

  /**
   * A 7-pixel box average along one axis that repeats the edge pixel past the border. Integer
   * division truncates each channel, and input and output must be different arrays.
   */
  private fun blurPixels(
    input: IntArray,
    output: IntArray,
    width: Int,
    height: Int,
    horizontal: Boolean,
  ) {
    repeat(height) { y ->
      repeat(width) { x ->
        var alpha = 0
        var red = 0
        var green = 0
        var blue = 0
        for (offset in -3..3) {
          val sampleX = if (horizontal) (x + offset).coerceIn(0, width - 1) else x
          val sampleY = if (horizontal) y else (y + offset).coerceIn(0, height - 1)
          val pixel = input[sampleY * width + sampleX]
          alpha += Color.alpha(pixel)
          red += Color.red(pixel)
          green += Color.green(pixel)
          blue += Color.blue(pixel)
        }
        output[y * width + x] = Color.argb(alpha / 7, red / 7, green / 7, blue / 7)
      }
    }
  }

  /**
   * Stroke points come in as fractions of the turned image and are converted to output pixels
   * through the crop.
   */
  private fun drawStrokes(
    strokes: List<*>,
    canvas: Canvas,
    width: Int,
    height: Int,
    sourceWidth: Int,
    sourceHeight: Int,
    crop: List<Float>,
    obscured: Bitmap?,
  ) {
    for (item in strokes) {
      val stroke = item as? Map<*, *> ?: continue
      // Entries that are not two-element lists are dropped, and a non-number inside a pair throws.
      // With a crop of [0.25, 0, 0.5, 1] and a width of 1000, x = 0.5 maps to (0.25 / 0.5) * 1000
      // = 500.
      val points = (stroke["points"] as? List<*>)?.mapNotNull {
        val pair = it as? List<*>
        if (pair?.size == 2) {
          PointF(
            ((pair[0] as Number).toFloat() - crop[0]) / crop[2] * width,
            ((pair[1] as Number).toFloat() - crop[1]) / crop[3] * height,
          )
        } else {
          null
        }
      } ?: continue
      if (points.isEmpty()) continue
      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Going through Long keeps the bits of values above Int.MAX_VALUE, such as an opaque
        // colour from Dart. The default is opaque white.
        color = (stroke["colorARGB"] as? Number)?.toLong()?.toInt() ?: 0xffffffff.toInt()
        // The width is widthFraction of the turned image's shorter side, converted to output
        // pixels. With 0.006 of 3000, that is 18 source pixels. A crop half of 4000 wide shown
        // across 1000 output pixels halves it to 9, with a minimum of 1.
        strokeWidth = max(
          1f,
          number(stroke, "widthFraction", 0.006).toFloat() *
            min(sourceWidth, sourceHeight) *
            width /
            (crop[2] * sourceWidth),
        )
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
      }
      val first = points.first()
      val last = points.last()
      // Rectangles, ovals and lines use only the first and last points.
      val bounds = RectF(
        min(first.x, last.x),
        min(first.y, last.y),
        max(first.x, last.x),
        max(first.y, last.y),
      )
      when (stroke["shape"]) {
        "blur" -> {
          val blur = obscured ?: error("無法套用模糊，請重試")
          // The SRC mode replaces the pixels under the stroke, alpha included, with the blurred
          // copy. The shader is scaled from the blur size to the output, since both cover the same
          // crop area.
          paint.color = 0xffffffff.toInt()
          paint.isFilterBitmap = true
          paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
          paint.shader = BitmapShader(blur, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(
              Matrix().apply {
                setScale(width / blur.width.toFloat(), height / blur.height.toFloat())
              },
            )
          }
          if (points.size == 1) canvas.drawPoint(first.x, first.y, paint) else {
            canvas.drawPath(Path().apply { moveTo(first.x, first.y); points.drop(1).forEach { lineTo(it.x, it.y) } }, paint)
          }
        }
        "rect", "rectangle" -> canvas.drawRect(bounds, paint)
        "circle", "oval" -> canvas.drawOval(bounds, paint)
        "line", "arrow" -> {
          canvas.drawLine(first.x, first.y, last.x, last.y, paint)
          if (stroke["shape"] == "arrow") {
            // The arrow head is two lines, 4 stroke widths long, at plus and minus 30 degrees back
            // along the line's direction.
            val angle = atan2(last.y - first.y, last.x - first.x)
            for (offset in listOf(-Math.PI / 6, Math.PI / 6)) {
              canvas.drawLine(
                last.x,
                last.y,
                last.x - cos(angle + offset).toFloat() * paint.strokeWidth * 4,
                last.y - sin(angle + offset).toFloat() * paint.strokeWidth * 4,
                paint,
              )
            }
          }
        }
        else -> if (points.size == 1) canvas.drawPoint(first.x, first.y, paint) else {
          canvas.drawPath(Path().apply { moveTo(first.x, first.y); points.drop(1).forEach { lineTo(it.x, it.y) } }, paint)
        }
      }
    }
  }

  /**
   * All sizes here are in reference coordinates. The text size is 5 percent of the shorter side
   * for the repeated style and 3.5 percent otherwise, clamped to 8..64: a 400 reference gives 20
   * or 14.
   */
  private fun watermark(wm: Map<*, *>, canvas: Canvas, width: Int, height: Int) {
    if (wm["enabled"] != true) return
    val text = wm["text"] as? String ?: ""
    require(text.isNotBlank()) { "無法取得浮水印文字" }
    val reference = min(width, height).toFloat()
    val repeat = wm["style"] == "diagonalRepeat"
    val size = (reference * if (repeat) 0.05f else 0.035f).coerceIn(8f, 64f)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0xffffffff.toInt()
      textSize = size
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      // The repeated style's opacity is clamped to 0.04..0.3 and scaled to 255, so the default of
      // 0.12 gives 30. Other styles use 240.
      alpha = if (repeat) (255 * number(wm, "opacity", 0.12).coerceIn(0.04, 0.3)).toInt() else 240
    }
    val textWidth = paint.measureText(text)
    val textHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
    // Single stamps sit in a box in the bottom-right corner, and the text is clipped to the box
    // when the canvas is too narrow for it.
    if (!repeat) {
      val padding = max(6f, reference * 0.025f)
      val boxWidth = min(width - padding * 2, textWidth + padding)
      val bounds = RectF(width - boxWidth - padding, height - textHeight - padding * 2, width - padding, height - padding)
      val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(122, 0, 0, 0) }
      if (wm["style"] == "cornerStamp") {
        // The gradient applies only to cornerStamp with at least two colours. Otherwise the box
        // stays translucent black.
        val colors = (wm["gradientColors"] as? List<*>)?.map { (it as Number).toLong().toInt() }?.toIntArray()
        if (colors != null && colors.size >= 2) {
          background.shader = LinearGradient(
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom,
            colors,
            null,
            Shader.TileMode.CLAMP,
          )
        }
      }
      canvas.drawRoundRect(bounds, max(4f, size * 0.35f), max(4f, size * 0.35f), background)
      canvas.save()
      canvas.clipRect(bounds)
      canvas.drawText(text, bounds.left + padding / 2, bounds.top + padding / 2 - paint.fontMetrics.ascent, paint)
      canvas.restore()
      return
    }
    // A higher density tightens the spacing by dividing it, with a floor of 4 text sizes. A
    // 100-wide text at density 2, clamped to 1.8, repeats every 111 units.
    val density = number(wm, "density", 1.0).toFloat().coerceIn(0.6f, 1.8f)
    val horizontal = max(size * 4, textWidth * 2 / density)
    val vertical = max(size * 4, textHeight * 5 / density)
    // Starts one text width before the edges and runs one past them, so the rotated copies also
    // cover the corners. Odd rows are shifted by half the spacing.
    var y = -textWidth
    var row = 0
    while (y < height + textWidth) {
      var x = -textWidth + if (row++ % 2 == 0) 0f else horizontal / 2
      while (x < width + textWidth) {
        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(-30f)
        canvas.drawText(text, 0f, -paint.fontMetrics.ascent, paint)
        canvas.restore()
        x += horizontal
      }
      y += vertical
    }
  }

  private fun tile(args: Map<*, *>): Map<String, Any> {
    val destination = args["destination"] as String
    val file = File("$destination.png")
    // An existing PNG at the destination is returned as is, without checking the requested region.
    if (file.exists()) return fileResult(file, "image/png")
    val decoder = BitmapRegionDecoder.newInstance(args["path"] as String, false)
      ?: error("無法讀取長圖")
    try {
      val left = number(args, "x").toInt()
      val top = number(args, "y").toInt()
      val sample = max(1, number(args, "sample", 1.0).toInt())
      // Right and bottom are clamped to the image. Left and top are not clamped and must be
      // non-negative.
      val bounds = Rect(
        left,
        top,
        min(decoder.width, left + number(args, "width").toInt()),
        min(decoder.height, top + number(args, "height").toInt()),
      )
      // After sampling, each side must be at most 2048, using integer division: a width of 4096
      // with sample 2 passes.
      require(
        left >= 0 &&
          top >= 0 &&
          bounds.width() > 0 &&
          bounds.height() > 0 &&
          bounds.width() / sample <= 2_048 &&
          bounds.height() / sample <= 2_048,
      ) {
        "長圖預覽範圍無效"
      }
      val options = BitmapFactory.Options().apply { inSampleSize = sample }
      val tile = decoder.decodeRegion(bounds, options) ?: error("無法解碼長圖區域")
      // Tiles are always written as PNG with a limit of 16 x 1024 x 1024 bytes.
      return try { write(tile, destination, true, 16_777_216L) } finally { tile.recycle() }
    } finally {
      decoder.recycle()
    }
  }

  /**
   * Encodes into a .part file and renames it only once it fits the limit, so the final name never
   * holds a half-written file. The finally block removes whatever temporary file is left.
   */
  private fun write(bitmap: Bitmap, destination: String, alpha: Boolean, limit: Long): Map<String, Any> {
    val target = File("$destination.${if (alpha) "png" else "jpg"}")
    val temporary = File("${target.path}.part")
    try {
      // PNG is lossless and makes one attempt. JPEG tries quality 92, 88 and 84, stopping at the
      // first that fits the limit.
      for (quality in if (alpha) listOf(100) else listOf(92, 88, 84)) {
        FileOutputStream(temporary).use { stream ->
          require(
            bitmap.compress(
              if (alpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
              quality,
              stream,
            ),
          ) { "圖片編碼失敗" }
        }
        if (temporary.length() <= limit) break
      }
      require(temporary.length() <= limit) { "圖片超過 8 MiB，請調整圖片後重試" }
      require(temporary.renameTo(target)) { "圖片儲存失敗，請重試" }
      return mapOf(
        "path" to target.path,
        "filename" to target.name,
        "mimeType" to if (alpha) "image/png" else "image/jpeg",
        "width" to bitmap.width,
        "height" to bitmap.height,
        "byteSize" to target.length(),
      )
    } finally {
      temporary.delete()
    }
  }

  /**
   * Reads the size from the cached file's header and returns the same keys that write returns.
   */
  private fun fileResult(file: File, mime: String): Map<String, Any> {
    val bounds = bounds(file.path)
    return mapOf(
      "path" to file.path,
      "filename" to file.name,
      "mimeType" to mime,
      "width" to bounds.outWidth,
      "height" to bounds.outHeight,
      "byteSize" to file.length(),
    )
  }
}
