// Stand-in for a shrunk library internal used only by DispatchRunnable task 13, which no job runs.
package mediautil;

public final class Checks {
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
