// Stand-in for a shrunk library internal used only by DispatchRunnable task 16, which no job runs.
package transition;

public interface TransitionListener {
  void onComplete(TransitionOperation operation);
}
