// Stand-in for androidx.work (not served on Maven Central): a request's constraints.
package androidx.work;

public final class Constraints {
  final NetworkType requiredNetworkType;

  private Constraints(NetworkType requiredNetworkType) {
    this.requiredNetworkType = requiredNetworkType;
  }

  public static final class Builder {
    /**
     * Unset, this stays null in this stub, where androidx.work defaults to
     * NetworkType.NOT_REQUIRED.
     */
    private NetworkType requiredNetworkType;

    public Builder setRequiredNetworkType(NetworkType networkType) {
      requiredNetworkType = networkType;
      return this;
    }

    public Constraints build() {
      return new Constraints(requiredNetworkType);
    }
  }
}
