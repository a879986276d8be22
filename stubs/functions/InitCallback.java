// Stand-in for a shrunk library internal used only by DispatchRunnable task 12, which no job runs.
package functions;

public interface InitCallback {}
