// Stand-in for a shrunk library internal used only by DispatchRunnable task 21, which no job runs.
package events;

public class KeyInfo {
  public long logicalKey;
  public long physicalKey;
}
