package support;

import com.welvirel.arabchat.LiveLocationService;
import com.welvirel.arabchat.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Small jobs posted to a main-thread handler: 11 stops LiveLocationService, 12 ends MainActivity's
 * lock-screen mode after a call intent unless the call was shown, 13 tells the call channel to
 * hang up.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11: {
                LiveLocationService service = (LiveLocationService) target;
                service.stopForeground(LiveLocationService.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
                return;
            }
            case 12: {
                MainActivity activity = (MainActivity) target;
                if (!activity.getCallShown()) {
                    activity.setShowOverLockscreen(false);
                    activity.refreshKeepAlive();
                }
                return;
            }
            case 13:
                ((MethodChannel) target).invokeMethod("hangUp", null);
                return;
            default:
                throw new IllegalArgumentException("TaskRunnable kind " + kind);
        }
    }
}
