// Stand-in for the app's upload server (its backend, not to be had here): a small working server
// on 127.0.0.1 at a free port, holding uploads in memory and speaking what VideoUploadEngine sends.
package com.example.upload_server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class UploadServer : AutoCloseable {
  private class Upload(val id: String, val clientRequestId: String, val size: Long, val partSize: Long) {
    var state = "uploading"
    val parts = sortedMapOf<Int, JSONObject>()
    val tokens = mutableListOf<String>()
    val partCount get() = ((size + partSize - 1) / partSize).toInt()
  }

  private val uploads = ConcurrentHashMap<String, Upload>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val baseUrl = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/videos/uploads") { exchange -> exchange.use { handle(it) } }
    server.executor = Executors.newCachedThreadPool()
    server.start()
  }

  override fun close() = server.stop(0)

  /** The upload's record, as GET answers it. */
  fun record(id: String): JSONObject = uploads.getValue(id).let { synchronized(it) { record(it) } }

  /** Issues a new token, as another sign-in would; the old one then works only for renew. */
  fun replaceToken(id: String): String = uploads.getValue(id).let { synchronized(it) { issue(it) } }

  private fun issue(upload: Upload) = UUID.randomUUID().toString().also { upload.tokens.add(it) }

  private fun record(upload: Upload) = JSONObject()
    .put("id", upload.id).put("clientRequestId", upload.clientRequestId).put("state", upload.state)
    .put("size", upload.size).put("partSize", upload.partSize)
    .put("parts", JSONArray(upload.parts.map { (number, part) -> JSONObject(part.toString()).put("partNumber", number) }))

  private fun uploadUrl(upload: Upload) = "$baseUrl/videos/uploads/${upload.id}/parts/"

  private fun handle(exchange: HttpExchange) {
    val body = exchange.requestBody.readBytes()
    val path = exchange.requestURI.path.removePrefix("/videos/uploads").trim('/').split('/').filter { it.isNotEmpty() }
    val method = exchange.requestMethod
    if (path.isEmpty()) {
      if (method != "POST") return reply(exchange, 405)
      val request = JSONObject(String(body))
      val upload = Upload(UUID.randomUUID().toString(), request.getString("clientRequestId"),
        request.getLong("size"), request.optLong("partSize", 8_388_608L))
      uploads[upload.id] = upload
      synchronized(upload) {
        return reply(exchange, 200, record(upload).apply { remove("parts") }
          .put("uploadUrl", uploadUrl(upload)).put("uploadToken", issue(upload)))
      }
    }
    val upload = uploads[path[0]] ?: return reply(exchange, 404)
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    synchronized(upload) {
      val action = path.drop(1).joinToString("/")
      // renew accepts any token issued for this upload; every other call needs the newest one.
      val allowed = if (action == "renew") token in upload.tokens else token == upload.tokens.last()
      if (!allowed) return reply(exchange, 401)
      when {
        method == "GET" && action == "" -> reply(exchange, 200, record(upload))
        method == "PUT" && path.size == 3 && path[1] == "parts" -> {
          val number = path[2].toIntOrNull() ?: return reply(exchange, 400)
          val digest = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
          val expected = if (number == upload.partCount) upload.size - (number - 1) * upload.partSize else upload.partSize
          if (number !in 1..upload.partCount || body.size.toLong() != expected ||
            exchange.requestHeaders.getFirst("X-Content-SHA256") != digest) return reply(exchange, 400)
          upload.parts[number] = JSONObject().put("size", body.size).put("etag", digest)
          reply(exchange, 200, JSONObject().put("etag", digest))
        }
        method == "POST" && action == "complete" -> {
          if (upload.parts.size != upload.partCount) return reply(exchange, 409)
          upload.state = "published"
          reply(exchange, 200, record(upload))
        }
        method == "POST" && action == "renew" ->
          reply(exchange, 200, JSONObject().put("uploadToken", issue(upload)).put("uploadUrl", uploadUrl(upload)))
        method == "DELETE" && action == "" -> {
          if (upload.state == "published") return reply(exchange, 409)
          if (upload.state == "uploading") upload.state = "cancelled"
          reply(exchange, 200, record(upload))
        }
        else -> reply(exchange, 404)
      }
    }
  }

  private fun reply(exchange: HttpExchange, status: Int, json: JSONObject = JSONObject().put("status", status)) {
    val bytes = json.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }
}
