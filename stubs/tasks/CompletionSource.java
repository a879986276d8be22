// Stand-in for a shrunk library internal used only by DispatchRunnable task 0 (a task completion source), which no job runs.
package tasks;

public class CompletionSource {
  public void setResult(Object result) {}
}
