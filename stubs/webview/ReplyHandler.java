// Stand-in for a shrunk library internal used only by DispatchRunnable tasks 5 and 6, which no job runs.
package webview;

public class ReplyHandler {
  public ReplyHandler(int kind) {}
}
