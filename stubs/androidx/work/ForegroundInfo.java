// Stand-in for androidx.work (not served on Maven Central): the notification of a foreground worker.
package androidx.work;

import android.app.Notification;

public final class ForegroundInfo {
  final int notificationId;
  final Notification notification;

  public ForegroundInfo(int notificationId, Notification notification) {
    this(notificationId, notification, 0);
  }

  public ForegroundInfo(int notificationId, Notification notification, int foregroundServiceType) {
    this.notificationId = notificationId;
    this.notification = notification;
  }
}
