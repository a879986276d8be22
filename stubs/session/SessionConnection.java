// Stand-in for a shrunk library internal used only by DispatchRunnable task 3, which no job runs.
package session;

public class SessionConnection {
  public int state;
  public Object pendingRequest;
  public Object pendingResult;
  public SessionInfo info;
  public SessionRoute route;
  public String sessionId;
  public long startTime;
  public state.StateHolder inputState;
  public state.StateHolder outputState;
  public mediautil.ListenerQueue listeners;

  public void connect(SessionRoute route, ConnectionRequest request, state.StateHolder output, long delayMs) {}
}
