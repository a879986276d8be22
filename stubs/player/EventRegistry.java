// Stand-in for a shrunk library internal used only by DispatchRunnable task 4, which no job runs.
package player;

public class EventRegistry {
  public RegistryState state;
  public boolean dirty;

  public void refresh() {}
}
