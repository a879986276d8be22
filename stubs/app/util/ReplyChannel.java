// Stand-in for a shrunk library internal used only by DispatchRunnable tasks 5 and 6 (a message channel that sends with a reply callback), which no job runs.
package app.util;

import java.util.List;

public final class ReplyChannel {
  public ReplyChannel(messaging.ChannelMessenger messenger, String name, messaging.ChannelCodec codec, Object taskQueue) {}

  public void send(List<Object> message, webview.ReplyCallback callback) {}
}
