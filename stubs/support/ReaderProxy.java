// Stand-in for a shrunk library internal used only by DispatchRunnable's default branch, which no job runs.
package support;

public interface ReaderProxy {}
