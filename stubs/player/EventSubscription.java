// Stand-in for a shrunk library internal used only by DispatchRunnable task 4, which no job runs.
package player;

public class EventSubscription {
  public String eventId;
  public EventRegistry registry;
}
