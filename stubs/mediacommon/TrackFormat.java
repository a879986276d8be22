// Stand-in for a shrunk library internal used only by DispatchRunnable tasks 2, 13 and the default branch, which no job runs.
package mediacommon;

public class TrackFormat {}
