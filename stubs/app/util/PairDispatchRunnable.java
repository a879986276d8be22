// Stand-in for a shrunk library internal used only by DispatchRunnable task 3 (an error notification for the listener queue), which no job runs.
package app.util;

public final class PairDispatchRunnable implements Runnable {
  public PairDispatchRunnable(int kind, Object first, Object second) {}

  @Override
  public void run() {}
}
