// Stand-in for androidx.work (not served on Maven Central): what WorkManager hands a new worker.
package androidx.work;

public final class WorkerParameters {
  final Data inputData;

  WorkerParameters(Data inputData) {
    this.inputData = inputData;
  }
}
