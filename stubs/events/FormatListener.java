// Stand-in for a shrunk library internal used only by DispatchRunnable task 13, which no job runs.
package events;

public interface FormatListener {
  void onUpdate(FormatUpdate update);
}
