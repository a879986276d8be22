// Stand-in for a shrunk library internal used only by DispatchRunnable task 2, which no job runs.
package session;

import android.graphics.Bitmap;

public interface BitmapListener {
  void onBitmap(Bitmap bitmap, mediacommon.TrackFormat format);
}
