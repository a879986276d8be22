// Stand-in for a shrunk library internal used only by DispatchRunnable task 17, which no job runs.
package work;

import java.util.ArrayList;

public class WorkProcessor {
  public static final String TAG = "WorkProcessor";

  public final Object lock = new Object();
  public final ArrayList<ExecutionListener> listeners = new ArrayList<>();

  public WorkToken getToken(String workSpecId) {
    return null;
  }

  public void removeToken(String workSpecId) {}
}
