// Stand-in for a shrunk library internal used only by DispatchRunnable task 14, which no job runs.
package store;

public class EventStore {
  public void runCriticalSection(Runnable section) {
    section.run();
  }
}
