// Stand-in for a shrunk library internal used only by DispatchRunnable task 15, which no job runs.
package loaders;

public interface LoadCallback {
  void onFailed(Throwable error);
}
