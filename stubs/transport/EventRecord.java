// Stand-in for a shrunk library internal used only by DispatchRunnable task 14, which no job runs.
package transport;

public class EventRecord {}
