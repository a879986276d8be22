// Stand-in for a shrunk library internal used only by DispatchRunnable task 17, which no job runs.
package helpers;

public class WorkId {
  public String workSpecId;
}
