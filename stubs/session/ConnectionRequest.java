// Stand-in for a shrunk library internal used only by DispatchRunnable task 3, which no job runs.
package session;

public class ConnectionRequest {
  public ConnectionRequest(String sessionId, state.StateHolder input, state.StateHolder output, int flags, Object extra, long startTime) {}
}
