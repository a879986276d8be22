// Stand-in for a shrunk library internal used only by DispatchRunnable task 20, which no job runs.
package org.webrtc;

public class VideoFrame {
  public interface I420Buffer {}
}
