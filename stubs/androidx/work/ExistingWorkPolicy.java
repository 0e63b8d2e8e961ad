// Stand-in for androidx.work (not served on Maven Central): what enqueueUniqueWork does with work
// already queued or running under the same name.
package androidx.work;

public enum ExistingWorkPolicy {
  REPLACE,
  KEEP
}
