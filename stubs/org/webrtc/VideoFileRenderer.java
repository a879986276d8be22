// Stand-in for a shrunk library internal used only by DispatchRunnable task 20, which no job runs.
package org.webrtc;

public class VideoFileRenderer {
  public static void d(VideoFileRenderer renderer, VideoFrame.I420Buffer buffer, VideoFrame frame) {}
}
