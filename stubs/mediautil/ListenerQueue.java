// Stand-in for a shrunk library internal used only by DispatchRunnable task 3, which no job runs.
package mediautil;

import java.util.ArrayList;
import java.util.List;

public class ListenerQueue {
  private final List<Runnable> pending = new ArrayList<>();

  public void enqueue(int eventFlag, Runnable event) {
    pending.add(event);
  }

  public void flush() {
    List<Runnable> events = new ArrayList<>(pending);
    pending.clear();
    for (Runnable event : events) {
      event.run();
    }
  }
}
