// Stand-in for a shrunk library internal used only by DispatchRunnable tasks 5 and 6 (the messenger a ReplyChannel sends through), which no job runs.
package messaging;

public interface ChannelMessenger {}
