// Stand-in for a shrunk library internal used only by DispatchRunnable tasks 18 and 19, which no job runs.
package org.webrtc;

import java.util.concurrent.CountDownLatch;

public class EglRenderer {
  public interface FrameListener {}

  public interface RenderListener {}

  public static void f(EglRenderer renderer, CountDownLatch latch, FrameListener listener) {}

  public static void b(EglRenderer renderer, CountDownLatch latch, RenderListener listener) {}
}
