// Stand-in for a shrunk library internal used only by DispatchRunnable task 14 (the critical section it hands to the event store), which no job runs.
package app.util;

public final class CriticalSectionDispatch implements Runnable {
  public CriticalSectionDispatch(Object target, Object payload, Object argument, int kind) {}

  @Override
  public void run() {}
}
