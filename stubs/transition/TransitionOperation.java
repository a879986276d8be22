// Stand-in for a shrunk library internal used only by DispatchRunnable task 16, which no job runs.
package transition;

public class TransitionOperation {
  public Controller controller;

  /** Type of the controller field, which the caller never names. */
  public static class Controller {
    public Object listener;
  }
}
