// Stand-in for a shrunk library internal used only by DispatchRunnable task 15, which no job runs.
package fonts;

import java.util.concurrent.Executor;

public class FontLoader {
  public final Object lock = new Object();
  public Executor executor;

  public void load(LoadListener listener) {}
}
