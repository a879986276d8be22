// Stand-in for a shrunk library internal used only by DispatchRunnable's default branch (the capture session state it fills in), which no job runs.
package app.util;

public class CaptureState {
  public Object readers;
  public Object primaryReader;
  public support.ReaderProxy secondaryReader;
  public Object session;
  public Object settings;

  public static Object createSession(capture.CaptureConfig config, lists.FrozenList readers, support.ReaderProxy primaryReader, mediacommon.OutputSettings settings) {
    return null;
  }

  public void apply(capture.CaptureConfig config) {}
}
