// Stand-in for a shrunk library internal used only by DispatchRunnable task 15, which no job runs.
package emoji;

import android.content.Context;

public class EmojiLoaderTask {
  public Context context;
}
