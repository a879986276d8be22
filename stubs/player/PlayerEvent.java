// Stand-in for a shrunk library internal used only by DispatchRunnable task 4, which no job runs.
package player;

public class PlayerEvent {
  public Membership getMembership() {
    return null;
  }

  public int getMessageId() {
    return 0;
  }
}
