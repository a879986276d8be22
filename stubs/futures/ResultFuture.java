// Stand-in for a shrunk library internal used only by DispatchRunnable task 17, which no job runs.
package futures;

import java.util.concurrent.ExecutionException;

public interface ResultFuture {
  Object get() throws InterruptedException, ExecutionException;
}
