// Stand-in for a shrunk library internal used only by DispatchRunnable task 2, which no job runs.
package core;

public class BitmapSource {
  public Object listener;
}
