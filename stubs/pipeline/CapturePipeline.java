// Stand-in for a shrunk library internal used only by DispatchRunnable's default branch, which no job runs.
package pipeline;

public class CapturePipeline {
  public capture.CaptureConfig config;
  public app.util.CaptureState state;
}
