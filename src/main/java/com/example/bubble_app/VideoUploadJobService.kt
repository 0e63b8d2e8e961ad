/*
 * Runs one upload per scheduled job. onStartJob takes the client request id from the job extras,
 * calls VideoUploadEngine.run on a pooled thread and reports back through jobFinished. onStopJob
 * sets that id's flag in the shared VideoUploadEngine.cancelled map.
 */
package com.example.bubble_app

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import org.json.JSONObject
import java.util.concurrent.Executors

// 由 JobScheduler 驱动的上传任务，在后台线程执行上传
class VideoUploadJobService : JobService() {
  private val executor = Executors.newCachedThreadPool()

  // 开始后在线程池中执行上传，API34+ 设置前台通知；上传未完成时请求重排
  override fun onStartJob(params: JobParameters): Boolean {
    // Without the id there is nothing to upload, so returning false tells the scheduler the job is
    // already done.
    val clientRequestId = params.extras.getString("key") ?: return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      @Suppress("DEPRECATION")
      setNotification(params, params.jobId, VideoUploadScheduler.notification(this), JobService.JOB_END_NOTIFICATION_POLICY_REMOVE)
    }
    // A false result from run asks the scheduler to reschedule the job, and true ends it.
    executor.execute { jobFinished(params, !VideoUploadEngine.run(this, clientRequestId)) }
    return true
  }

  // 停止时中断上传；API31+ 用户停止时转为可重试的失败且不重排
  override fun onStopJob(params: JobParameters): Boolean {
    val clientRequestId = params.extras.getString("key")
    // Ids with no entry in the map are skipped by the safe call.
    VideoUploadEngine.cancelled[clientRequestId]?.set(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      params.stopReason == JobParameters.STOP_REASON_USER &&
      clientRequestId != null
    ) {
      VideoUploadStore.find(this, clientRequestId)?.apply {
        put("state", "failed")
        put("error", JSONObject().put("message", "上傳已暫停，點重試繼續").put("retryable", true))
        VideoUploadStore.save(this@VideoUploadJobService, this)
      }
      return false
    }
    return true
  }
}
