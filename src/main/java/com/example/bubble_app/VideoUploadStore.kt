/*
 * Keeps each video upload task as a JSON file under the app's no-backup storage, and signals the
 * Flutter side through an event sink whenever a task is written. prepare copies the chosen video
 * into a per-task directory and stores the first record. merge overlays later updates, recomputes
 * the uploaded bytes and deletes the copy once the task is published or cancelled. Reads and
 * writes of the record files share the object's lock.
 */
package com.example.bubble_app

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object VideoUploadStore {
    /**
     * While this is null, the event posted by save is dropped.
     */
    var sink: EventChannel.EventSink? = null

    private fun root(context: Context) = File(context.noBackupFilesDir, "video_uploads").apply { mkdirs() }

    @Synchronized fun all(context: Context): List<JSONObject> =
        root(context).listFiles()?.filter { it.extension == "json" }
            ?.mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() } ?: emptyList()

    @Synchronized fun find(context: Context, id: String) = all(context).firstOrNull {
        it.optString("id") == id || it.optString("clientRequestId") == id }

    @Synchronized @Throws(IOException::class, JSONException::class)
    fun save(context: Context, task: JSONObject) {
        val id = task.getString("clientRequestId")
        // Only letters, digits and hyphens are allowed, so the id cannot add path separators and
        // the file stays inside the store directory.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,80}")))
        val destination = File(root(context), "$id.json")
        val temporary = File(root(context), "$id.json.tmp")
        // Writing to a temporary file, syncing it and then renaming means a crash during the write
        // leaves the previous record intact.
        FileOutputStream(temporary).use { it.write(task.toString().toByteArray()); it.fd.sync() }
        check(temporary.renameTo(destination)) { "無法儲存上傳任務" }
        // Flutter event sinks must be called on the main thread. The event carries no data.
        Handler(Looper.getMainLooper()).post { sink?.success(null) }
    }

    @Synchronized @Throws(IOException::class, JSONException::class)
    fun merge(context: Context, incoming: JSONObject): JSONObject {
        val task = find(context, incoming.getString("clientRequestId")) ?: JSONObject()
        incoming.keys().forEach { task.put(it, incoming[it]) }
        if (task.optBoolean("cancelRejected") && task.optString("state") == "uploading") task.put("state", "publishing")
        var bytes = 0L
        val parts = task.optJSONArray("parts") ?: JSONArray()
        // uploadedBytes is always recomputed from the parts: parts of 5242880 and 3145728 bytes
        // give 8388608, and a part without a size counts as 0.
        for (i in 0 until parts.length()) bytes += parts.getJSONObject(i).optLong("size")
        task.put("uploadedBytes", bytes)
        save(context, task)
        // The record is saved before cleanup, so a finished task keeps its JSON file while its
        // copied video is deleted; cancelPending holds the deletion back.
        if (task.optString("state") in listOf("published", "cancelled") && !task.optBoolean("cancelPending")) cleanup(task)
        return task
    }

    @Throws(IOException::class, JSONException::class)
    fun prepare(context: Context, arguments: JSONObject): JSONObject {
        val source = File(arguments.getString("sourcePath"))
        require(source.isFile && source.length() > 0) { "找不到視頻檔案，請重新選取" }
        require(source.length() <= arguments.getLong("maxBytes")) { "視頻檔案超過大小上限" }
        val directory = File(root(context), arguments.getString("clientRequestId")).apply { mkdirs() }
        val copy = File(directory, "source")
        try {
            // Keep 32 MiB free beyond the copied file
            require(directory.usableSpace > source.length() + 32L * 1024 * 1024) { "裝置空間不足，請釋放空間後再試" }
            source.inputStream().use { input -> FileOutputStream(copy).use { output ->
                input.copyTo(output); output.fd.sync() } }
            // The arguments are copied, so the caller's object is unchanged. The stored record
            // points at the private copy and starts in preparing with nothing uploaded.
            val task = JSONObject(arguments.toString()).put("sourcePath", copy.path)
                .put("size", copy.length()).put("state", "preparing").put("uploadedBytes", 0)
            save(context, task)
            // The caller gets the record without the token, URLs and owner, while the saved file
            // keeps them.
            return publicTask(task)
        } catch (error: Exception) {
            // No task points at a failed prepare's copy, so cleanup would never delete it. Only
            // the copy and an empty directory are removed.
            copy.delete(); directory.delete()
            throw error
        }
    }

    @Throws(JSONException::class)
    fun publicTask(task: JSONObject) = JSONObject(task.toString()).apply {
        remove("uploadToken"); remove("uploadUrl"); remove("apiBaseUrl"); remove("owner") }

    fun cleanup(task: JSONObject) {
        // Deletes the whole directory holding the source file, which for a prepared task is the
        // per-task directory; the JSON record sits one level up and survives.
        task.optString("sourcePath").takeIf { it.isNotEmpty() }?.let { File(it).parentFile?.deleteRecursively() }
    }

    fun active(context: Context, task: JSONObject) =
        task.optString("owner") == context.getSharedPreferences("video_upload", Context.MODE_PRIVATE).getString("owner", "")
            && task.optString("state") == "uploading"
}
