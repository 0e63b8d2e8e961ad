/*
 * Schedules, cancels and builds the notification for background video uploads, one upload per key.
 * On Android 14 and later schedule first tries a user-initiated JobScheduler job, and it falls
 * back to unique WorkManager work named "video-" plus the key only when that job cannot be
 * scheduled. cancel stops both paths and raises the engine's cancel flag.
 */
package com.example.bubble_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object VideoUploadScheduler {
    // Stable job id per key, kept inside the 0x56xxxxxx range
    private fun jobId(key: String) = (key.hashCode() and 0x00ffffff) or 0x56000000

    fun schedule(context: Context, key: String, replace: Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Unless replacing, a job already pending for this key is left as it is.
            if (!replace && scheduler.getPendingJob(jobId(key)) != null) return
            val info = JobInfo.Builder(jobId(key), ComponentName(context, VideoUploadJobService::class.java)).setUserInitiated(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setEstimatedNetworkBytes(0L, VideoUploadStore.find(context, key)?.optLong("size") ?: 1L)
                .setExtras(PersistableBundle().apply { putString("key", key) }).build()
            // A thrown exception and a failure result both fall through to WorkManager.
            if (runCatching { scheduler.schedule(info) }.getOrNull() == JobScheduler.RESULT_SUCCESS) return
        }
        val input = Data.Builder().put("key", key).build()
        val request = OneTimeWorkRequestBuilder<VideoUploadWorker>().setInputData(input)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "video-$key", if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context, key: String) {
        context.getSystemService(JobScheduler::class.java).cancel(jobId(key))
        WorkManager.getInstance(context).cancelUniqueWork("video-$key")
        // The flag is set only if the engine holds one for this key.
        VideoUploadEngine.cancelled[key]?.set(true)
    }

    fun notification(context: Context): Notification {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
            NotificationChannel("video_upload", "視頻發送", NotificationManager.IMPORTANCE_LOW))
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, "video_upload") else Notification.Builder(context))
            .setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("正在發送視頻")
            .setContentText("可以離開此畫面，上傳會在背景繼續").setOngoing(true).build()
    }
}
