// Stand-in for a shrunk library internal used only by DispatchRunnable task 17, which no job runs.
package logging;

public class WorkLogger {
  public static WorkLogger get() {
    return new WorkLogger();
  }

  public void debug(String tag, String message) {}
}
