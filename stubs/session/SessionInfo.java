// Stand-in for a shrunk library internal used only by DispatchRunnable task 3, which no job runs.
package session;

public class SessionInfo {
  public int status;
  public String primaryText;
  public String secondaryText;
  public SessionError lastError;
  public Playlist playlist;

  public void reset() {}

  /** Type of the playlist field, which the caller never names. */
  public static class Playlist {
    public void setItems(lists.EffectList items) {}
  }
}
