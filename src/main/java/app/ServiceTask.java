/*
 * The action is fixed at construction by kind and chosen in run, so a wrong kind is only caught
 * when the task runs. Any kind other than 2 or 4 throws IllegalArgumentException at that point.
 */
package app;

import com.welvirel.arabchat.MessagingService;

import io.flutter.plugin.common.MethodChannel;

/**
 * Work posted to MessagingService's handler: kind 2 passes a heartbeat to the running engine,
 * kind 4 stops the service.
 */
public final class ServiceTask implements Runnable {
    public final MessagingService service;
    public final int kind;

    public ServiceTask(MessagingService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                // The channel is read when the task runs, not when it is posted. If
                // backgroundChannel is null at that moment, the heartbeat is dropped silently.
                MethodChannel channel = service.backgroundChannel;
                if (channel != null) {
                    channel.invokeMethod("heartbeat", null);
                }
                return;
            }
            case 4:
                service.stopSelf();
                return;
            default:
                throw new IllegalArgumentException("ServiceTask kind " + kind);
        }
    }
}
