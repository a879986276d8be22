// Stand-in for a shrunk library internal used only by DispatchRunnable tasks 11, 12 and 15, which no job runs.
package helpers;

import android.content.Context;
import android.os.Handler;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SharedHelpers {
  public static void completeOnce(AtomicBoolean done, Handler handler, app.media.SuccessCallback callback, boolean value) {}

  public static void notifyOnce(AtomicBoolean done, Handler handler, functions.InitCallback callback, Object value) {}

  public static fonts.FontConfig findFontConfig(Context context) {
    return null;
  }
}
