// Stand-in for a shrunk library internal used only by DispatchRunnable task 14, which no job runs.
package backendimpl;

public interface DecoratingBackend extends backends.Backend {
  transport.EventRecord decorate(transport.EventRecord record);
}
