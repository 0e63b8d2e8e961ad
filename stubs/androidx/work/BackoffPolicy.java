// Stand-in for androidx.work (not served on Maven Central): the one backoff policy the app sets.
package androidx.work;

public enum BackoffPolicy {
  EXPONENTIAL
}
