// Stand-in for a shrunk library internal used only by DispatchRunnable task 17, which no job runs.
package futures;

public class SettableResultFuture implements ResultFuture {
  @Override
  public Object get() {
    return null;
  }
}
