// Stand-in for a shrunk library internal used only by DispatchRunnable task 3, which no job runs.
package session;

public class SessionError {
  public int code;
}
