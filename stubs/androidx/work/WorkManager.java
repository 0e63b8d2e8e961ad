// Stand-in for androidx.work's WorkManager (not served on Maven Central). Unique work runs on a
// background thread of its own: KEEP leaves queued or running work of that name alone, REPLACE
// stops it first. With the CONNECTED constraint a run waits for a connected network, and retry
// runs a new worker after the exponential backoff.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.HashMap;
import java.util.Map;

public final class WorkManager {
  private static WorkManager instance;
  private final Context context;
  private final Map<String, Work> unique = new HashMap<>();

  private WorkManager(Context context) {
    this.context = context;
  }

  public static synchronized WorkManager getInstance(Context context) {
    Context application = context.getApplicationContext();
    if (instance == null || instance.context != application) instance = new WorkManager(application);
    return instance;
  }

  public synchronized void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
    Work current = unique.get(uniqueWorkName);
    if (current != null && current.isAlive()) {
      if (policy == ExistingWorkPolicy.KEEP) return;
      current.halt();
    }
    Work work = new Work(request);
    unique.put(uniqueWorkName, work);
    work.start();
  }

  public synchronized void cancelUniqueWork(String uniqueWorkName) {
    Work work = unique.remove(uniqueWorkName);
    if (work != null) work.halt();
  }

  private boolean connected() {
    NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    return network != null && network.isConnected();
  }

  private final class Work extends Thread {
    private final OneTimeWorkRequest request;
    private volatile boolean stopped;
    private volatile Worker worker;

    Work(OneTimeWorkRequest request) {
      super("WorkManager");
      setDaemon(true);
      this.request = request;
    }

    @Override
    public void run() {
      try {
        for (int attempt = 0; ; attempt++) {
          while (request.constraints.requiredNetworkType == NetworkType.CONNECTED && !connected()) pause(1_000);
          if (stopped) return;
          worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
              .newInstance(context, new WorkerParameters(request.inputData));
          if (worker.doWork() != Worker.Result.RETRY) return;
          pause(Math.min(request.backoffDelayMillis << Math.min(attempt, 20), 5 * 60 * 60 * 1000L));
        }
      } catch (InterruptedException stop) {
        // halted while waiting
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
    }

    private synchronized void pause(long millis) throws InterruptedException {
      if (!stopped) wait(millis);
      if (stopped) throw new InterruptedException();
    }

    synchronized void halt() {
      stopped = true;
      notifyAll();
      if (worker != null && isAlive()) worker.onStopped();
    }
  }
}
