// Stand-in for a shrunk library internal used only by DispatchRunnable task 17, which no job runs.
package workutil;

public final class WorkIds {
  public static helpers.WorkId resolve(Object id) {
    return new helpers.WorkId();
  }
}
