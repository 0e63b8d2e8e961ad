/*
 * Runs one upload as WorkManager work in the foreground: it shows the upload notification, hands
 * the key to VideoUploadEngine, and asks for a retry with the scheduler's backoff when the run
 * returns false.
 */
package com.example.bubble_app

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

class VideoUploadWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val key = inputData.getString("key") ?: return Result.failure()
        val information = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(49000, VideoUploadScheduler.notification(applicationContext), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else ForegroundInfo(49000, VideoUploadScheduler.notification(applicationContext))
        // Blocks until foreground promotion completes, before the upload starts.
        setForegroundAsync(information).get()
        return if (VideoUploadEngine.run(applicationContext, key)) Result.success() else Result.retry()
    }

    override fun onStopped() {
        // When WorkManager stops the work, this raises the engine's cancel flag for the key, as
        // cancel does.
        inputData.getString("key")?.let { VideoUploadEngine.cancelled[it]?.set(true) }
    }
}
