package common;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundHelper {
    private ForegroundHelper() {
    }

    /** API 34 foreground start of MessagingService's notice 4711 with its remote-messaging type. */
    public static void start(Service service, Notification notification) {
        service.startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    }
}
