// Stand-in for a shrunk library internal used only by DispatchRunnable task 15, which no job runs.
package fonts;

import java.util.concurrent.ThreadPoolExecutor;

public class LoadListener {
  public LoadListener(loaders.LoadCallback callback, ThreadPoolExecutor executor) {}
}
