// Stand-in for a shrunk library internal used only by DispatchRunnable task 21, which no job runs.
package keyboard;

public class KeyResponder {
  public void sendKeyEvent(boolean pressed, long logicalKey, long physicalKey, long eventTime) {}
}
