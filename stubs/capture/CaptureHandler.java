// Stand-in for a shrunk library internal used only by DispatchRunnable's default branch, which no job runs.
package capture;

public class CaptureHandler {
  public pipeline.CapturePipeline pipeline;
}
