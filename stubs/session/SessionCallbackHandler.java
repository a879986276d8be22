// Stand-in for a shrunk library internal used only by DispatchRunnable task 3, which no job runs.
package session;

public class SessionCallbackHandler {
  public kotlin.Pair texts;
  public state.StateHolder holder;
}
