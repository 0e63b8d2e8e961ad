// Stand-in for androidx.work (not served on Maven Central): the one network constraint the app sets.
package androidx.work;

public enum NetworkType {
  CONNECTED
}
