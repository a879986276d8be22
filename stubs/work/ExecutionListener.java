// Stand-in for a shrunk library internal used only by DispatchRunnable task 17, which no job runs.
package work;

public interface ExecutionListener {
  void onExecuted(helpers.WorkId workId, boolean needsReschedule);
}
