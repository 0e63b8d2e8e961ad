/*
 * Reads one fixed byte range of a source video by 1-based part number and hashes it, checking the
 * file size and bounds before any read.
 */
package com.example.bubble_app

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

// 按分片编号读取单个分片，每片不超过 8 MiB
object VideoUploadPart {
  // 源文件大小变化时拒绝读取，避免上传错误的字节
  fun read(source: File, totalSize: Long, partSize: Int, number: Int): ByteArray {
    // Part size must be between 1 and 8388608 bytes.
    require(partSize in 1..8 * 1024 * 1024)
    require(number > 0 && totalSize > 0)
    if (source.length() != totalSize) throw IllegalArgumentException("視頻來源已改變，請重新選取")

    // Example: with partSize 8388608, part 3 starts at offset 16777216.
    val offset = (number - 1L) * partSize
    // A part number past the last part fails here with IllegalArgumentException.
    require(offset < totalSize)
    // Only the last part can be shorter. Example: a 20 MiB file with 8 MiB parts gives part 3 a
    // length of 4 MiB.
    val bytes = ByteArray(minOf(partSize.toLong(), totalSize - offset).toInt())
    RandomAccessFile(source, "r").use {
      it.seek(offset)
      it.readFully(bytes)
    }
    return bytes
  }

  // 返回字节的 SHA-256 小写十六进制串
  fun sha256(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    // Each byte becomes two hex digits, so the 32-byte digest yields 64 characters.
    return digest.joinToString("") { "%02x".format(it) }
  }
}
