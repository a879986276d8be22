// Stand-in for a shrunk library internal used only by DispatchRunnable task 13, which no job runs.
package events;

public class FormatUpdate {
  public FormatUpdate(mediacommon.FormatTarget target, mediacommon.TrackFormat format) {}
}
