// Stand-in for a shrunk library internal used only by DispatchRunnable task 14 and its 4-argument constructor, which no job runs.
package scheduling;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class EventScheduler {
  public static final Logger LOGGER = Logger.getLogger(EventScheduler.class.getName());

  public final Map<String, backends.Backend> registry = new HashMap<>();
  public Object guard;
}
