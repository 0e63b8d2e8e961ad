// Stand-in for androidx.work (not served on Maven Central): one run of a worker class, retried after
// an exponential backoff when it answers retry.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
  final Class<? extends Worker> workerClass;
  final Data inputData;
  final Constraints constraints;
  final long backoffDelayMillis;

  private OneTimeWorkRequest(Builder builder) {
    workerClass = builder.workerClass;
    inputData = builder.inputData;
    constraints = builder.constraints;
    backoffDelayMillis = builder.backoffDelayMillis;
  }

  public static final class Builder {
    private final Class<? extends Worker> workerClass;
    private Data inputData = new Data.Builder().build();
    private Constraints constraints = new Constraints.Builder().build();
    private long backoffDelayMillis = 30_000;

    public Builder(Class<? extends Worker> workerClass) {
      this.workerClass = workerClass;
    }

    public Builder setInputData(Data inputData) {
      this.inputData = inputData;
      return this;
    }

    public Builder setConstraints(Constraints constraints) {
      this.constraints = constraints;
      return this;
    }

    /** EXPONENTIAL, the only policy, doubles the delay after each further retry. */
    public Builder setBackoffCriteria(BackoffPolicy policy, long delay, TimeUnit unit) {
      backoffDelayMillis = unit.toMillis(delay);
      return this;
    }

    public OneTimeWorkRequest build() {
      return new OneTimeWorkRequest(this);
    }
  }
}
