// Stand-in for a shrunk library internal used only by DispatchRunnable task 3, which no job runs.
package state;

public class StateHolder {
  public Object value;
}
