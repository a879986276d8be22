// Stand-in for a shrunk library internal used only by DispatchRunnable task 0 (a service that handles one intent), which no job runs.
package app.util;

import android.content.Intent;

public class IntentTaskService {
  public void handleIntent(Intent intent) {}
}
