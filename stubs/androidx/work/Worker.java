// Stand-in for androidx.work (not served on Maven Central): a worker whose doWork runs on
// WorkManager's background thread.
package androidx.work;

import android.app.NotificationManager;
import android.content.Context;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public abstract class Worker {
  private final Context applicationContext;
  private final WorkerParameters parameters;

  public Worker(Context context, WorkerParameters parameters) {
    applicationContext = context.getApplicationContext();
    this.parameters = parameters;
  }

  public abstract Result doWork();

  /** Called when the work is cancelled or replaced while it runs. */
  public void onStopped() {}

  public final Context getApplicationContext() {
    return applicationContext;
  }

  public final Data getInputData() {
    return parameters.inputData;
  }

  /** Posts the foreground notification and answers a completed future. */
  public final Future<Void> setForegroundAsync(ForegroundInfo foregroundInfo) {
    applicationContext.getSystemService(NotificationManager.class)
        .notify(foregroundInfo.notificationId, foregroundInfo.notification);
    return CompletableFuture.completedFuture(null);
  }

  public static final class Result {
    private static final Result SUCCESS = new Result();
    private static final Result FAILURE = new Result();
    static final Result RETRY = new Result();

    private Result() {}

    public static Result success() {
      return SUCCESS;
    }

    public static Result failure() {
      return FAILURE;
    }

    public static Result retry() {
      return RETRY;
    }
  }
}
