// Stand-in for a shrunk library internal used only by DispatchRunnable's 4-argument constructor, which no job calls.
package support;

public interface CompletionCallback {
  void onSchedule(Exception error);
}
