/*
 * Runs a resumable multipart video upload for one task key and keeps the stored task in step with
 * the server. run handles a pending cancel first, refreshes the task, then loops: each round
 * re-reads the task and uploads up to two missing parts in parallel, and once none are missing it
 * posts the completion. uploadPart records each finished part in the stored task under the store
 * lock. control makes the JSON calls and merges every response into the store, and request does
 * the raw HTTP for both. The active and cancelled collections are shared by all callers and keyed
 * by task key.
 */
package com.example.bubble_app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

object VideoUploadEngine {
    /**
     * Limits part uploads in flight to two across every task.
     */
    private val slots = Semaphore(2)
    /**
     * Holds the keys whose run is in progress; a second run for the same key returns false at
     * once.
     */
    private val active = ConcurrentHashMap.newKeySet<String>()
    private val partsExecutor = Executors.newFixedThreadPool(2)
    /**
     * Holds one cancellation flag per running key; setting it to true stops new rounds and keeps
     * parts from starting.
     */
    val cancelled = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * Returns true when nothing is left to do for now or the failure is permanent, and false when
     * the key is busy, the run was cancelled, or a retryable failure left the task uploading.
     */
    fun run(context: Context, key: String): Boolean {
        if (!active.add(key)) return false
        val cancellation = AtomicBoolean(false)
        cancelled[key] = cancellation
        try {
        var task = VideoUploadStore.find(context, key) ?: return true
        // A cancel requested by this owner is settled with the server before anything else.
        if (task.optBoolean("cancelPending") && task.optString("owner") == context.getSharedPreferences("video_upload", Context.MODE_PRIVATE).getString("owner", "")) {
            if (task.has("id")) {
                try { task = control(context, task, "", "DELETE") } catch (error: UploadFailure) {
                    // 409: the server refused the cancel, so the upload carries on.
                    if (error.status != 409) throw error
                    task = control(context, task, "", "GET").put("cancelRejected", true)
                    if (task.optString("state") == "uploading") task.put("state", "publishing")
                }
            }
            // The flag is cleared whether the delete succeeded, was refused, or the task had no id
            // yet.
            task.put("cancelPending", false)
            VideoUploadStore.save(context, task)
            if (task.optString("state") in listOf("published", "cancelled")) VideoUploadStore.cleanup(task)
            return true
        }
        if (!VideoUploadStore.active(context, task)) return true

        // The server copy decides the state, so only a task still uploading goes on to send parts.
        task = control(context, task, "", "GET")
        if (task.optString("state") != "uploading") return true
        // Defaults to 8,388,608 bytes and must lie in 1..8,388,608.
        val partSize = task.optLong("partSize", 8_388_608L).toInt()
        require(partSize in 1..8_388_608) { "不支援的分片大小" }
        val size = task.getLong("size")
        // Ceiling division: size 20,000,000 gives 28,388,607 / 8,388,608 = 3 parts; size 0 gives 0
        // parts, so completion is posted at once.
        val partCount = ((size + partSize - 1) / partSize).toInt()
        while (true) {
            if (cancellation.get()) return false
            // Re-read each round so that parts recorded by uploadPart are counted.
            val current = VideoUploadStore.find(context, key) ?: return true
            if (!VideoUploadStore.active(context, current)) return true
            val uploadedSet = (current.optJSONArray("parts") ?: JSONArray()).let { parts ->
                (0 until parts.length()).map { parts.getJSONObject(it).getInt("partNumber") }.toHashSet()
            }
            // Takes the two lowest missing numbers, e.g. with parts 1 and 3 recorded out of 4 it
            // picks [2, 4].
            val numbers = (1..partCount).filter { it !in uploadedSet }.take(2)
            if (numbers.isEmpty()) {
                control(context, current, "/complete", "POST")
                return true
            }
            // get waits for both parts and rethrows a part's exception wrapped in
            // ExecutionException, which is why the catch uses error.cause.
            numbers.map { number ->
                partsExecutor.submit(Callable {
                    slots.acquire()
                    try {
                        uploadPart(context, current, number, partSize, cancellation)
                    } finally {
                        slots.release()
                    }
                    true
                })
            }.forEach { it.get() }
        }
        } catch (error: Exception) {
            // A part still running may record itself meanwhile, so the task is re-read and saved
            // under the store lock.
            synchronized(VideoUploadStore) {
            val failed = VideoUploadStore.find(context, key) ?: return true
            // An inactive task returns false while a cancel is still pending, true otherwise.
            if (!VideoUploadStore.active(context, failed)) return !failed.optBoolean("cancelPending")
            val cause = error.cause ?: error
            // Permanent covers non-retryable HTTP statuses, a missing source file and a failed
            // require; timeouts and other I/O errors keep the task uploading with a retryable
            // error.
            val permanent = cause is UploadFailure && !cause.retryable ||
                cause is FileNotFoundException || cause is IllegalArgumentException
            failed.put("state", if (permanent) "failed" else "uploading")
                .put("error", JSONObject()
                    .put("code", "TRANSFER_FAILED")
                    .put("message", if (permanent) cause.message else "網路中斷，連線恢復後會自動續傳")
                    .put("retryable", !permanent))
            VideoUploadStore.save(context, failed)
            return permanent
            }
        } finally {
            cancelled.remove(key)
            active.remove(key)
        }
    }

    /**
     * Reads the task again by clientRequestId, hashes the part, and PUTs it to uploadUrl with the
     * part number appended; on 401 or 403 it renews once and retries with the renewed URL and
     * token.
     */
    private fun uploadPart(
        context: Context, original: JSONObject, partNumber: Int, partSize: Int, cancellation: AtomicBoolean,
    ) {
        val clientRequestId = original.getString("clientRequestId")
        val task = VideoUploadStore.find(context, clientRequestId) ?: return
        if (!VideoUploadStore.active(context, task) || cancellation.get()) return
        val data = VideoUploadPart.read(File(task.getString("sourcePath")), task.getLong("size"), partSize, partNumber)
        val digest = VideoUploadPart.sha256(data)
        var response = request(task.getString("uploadUrl") + partNumber, "PUT", task.getString("uploadToken"), data, digest)
        if (response.first == 401 || response.first == 403) {
            val renewed = control(context, task, "/renew", "POST", renew = false)
            response = request(renewed.getString("uploadUrl") + partNumber, "PUT", renewed.getString("uploadToken"), data, digest)
        }
        if (response.first !in 200..299) throw UploadFailure(response.first)

        // Each part number is recorded once; the etag comes from the response body, or is empty
        // when the body is not JSON. Removing error clears an earlier transfer failure.
        synchronized(VideoUploadStore) {
            val latest = VideoUploadStore.find(context, clientRequestId) ?: return
            if (!VideoUploadStore.active(context, latest)) return
            val parts = latest.optJSONArray("parts") ?: JSONArray()
            if ((0 until parts.length()).none { parts.getJSONObject(it).optInt("partNumber") == partNumber }) {
                val result = runCatching { JSONObject(response.second) }.getOrDefault(JSONObject())
                parts.put(JSONObject().put("partNumber", partNumber).put("size", data.size).put("etag", result.optString("etag")))
            }
            latest.put("parts", parts).remove("error")
            VideoUploadStore.merge(context, latest)
        }
    }

    /**
     * Synchronized on the object, so control calls from run and from part threads happen one at a
     * time.
     */
    @Synchronized
    private fun control(
        context: Context,
        task: JSONObject,
        path: String,
        method: String,
        renew: Boolean = true,
    ): JSONObject {
        val apiBaseUrl = task.getString("apiBaseUrl").trimEnd('/')
        val id = task.getString("id")
        val response = request(
            "$apiBaseUrl/videos/uploads/$id$path",
            method,
            task.getString("uploadToken"),
            if (method == "GET") null else "{}".toByteArray(),
        )
        // On 401 or 403 it renews and retries once with renew false, so one call renews at most
        // once.
        if ((response.first == 401 || response.first == 403) && renew && path != "/renew") {
            return control(context, control(context, task, "/renew", "POST", renew = false), path, method, renew = false)
        }
        if (response.first !in 200..299) throw UploadFailure(response.first)
        val result = JSONObject(response.second)
        // A response without clientRequestId gets the task's value before merging.
        if (!result.has("clientRequestId")) result.put("clientRequestId", task.getString("clientRequestId"))
        return VideoUploadStore.merge(context, result)
    }

    /**
     * Redirects are not followed. A body with a digest goes out as octet-stream with
     * X-Content-SHA256, and other bodies go out as JSON. The reply is cut to 1,048,576 characters,
     * or is "{}" when there is no stream.
     */
    private fun request(url: String, method: String, token: String, body: ByteArray?, digest: String? = null) = (URL(url).openConnection() as HttpURLConnection).run {
        try {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 120_000
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("x-media-protocol", "2")
            if (body != null) {
                doOutput = true
                setFixedLengthStreamingMode(body.size)
                setRequestProperty("Content-Type", if (digest == null) "application/json" else "application/octet-stream")
                if (digest != null) setRequestProperty("X-Content-SHA256", digest)
                outputStream.use { it.write(body) }
            }
            val status = responseCode
            val responseBody = (if (status in 200..299) inputStream else errorStream)
                ?.bufferedReader()?.use { it.readText().take(1_048_576) } ?: "{}"
            status to responseBody
        } finally {
            disconnect()
        }
    }

    private class UploadFailure(val status: Int) : Exception("上傳失敗（$status），請重試") {
        /**
         * Only 408, 429 and 5xx count as retryable; statuses such as 400 or 404 mark the task
         * failed.
         */
        val retryable: Boolean get() = status == 408 || status == 429 || status >= 500
    }
}
