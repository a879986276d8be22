package app.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function0;

/**
 * Builds the incoming-call notification only when a() is called, using the fields captured here.
 */
public final class CallNotificationProvider implements Function0 {
    public final Context context;
    public final String title;
    public final String text;
    public final PendingIntent contentIntent;
    public final PendingIntent acceptIntent;
    public final PendingIntent declineIntent;
    public final long timeout;

    public CallNotificationProvider(Context context, String title, String text, PendingIntent contentIntent, PendingIntent acceptIntent, PendingIntent declineIntent, long timeout) {
        this.context = context;
        this.title = title;
        this.text = text;
        this.contentIntent = contentIntent;
        this.acceptIntent = acceptIntent;
        this.declineIntent = declineIntent;
        this.timeout = timeout;
    }

    @Override
    public final Object invoke() {
        ConcurrentHashMap concurrentHashMap = CallNotifications.nonces;
        Context context = this.context;
        // Uses the "calls_request_v1" channel. The category "call" marks it as a call
        // notification.
        NotificationCompat.Builder builder = CallNotifications.createCallBuilder(context, "calls_request_v1");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setCategory("call");
        builder.setContentIntent(contentIntent);
        // Accept and decline labels come from LocaleUtils, so they follow the in-app language
        // setting rather than only the system locale.
        String string = LocaleUtils.getLocalizedString(context, 2131689507);
        builder.addAction(0, string, acceptIntent);
        String string2 = LocaleUtils.getLocalizedString(context, 2131689503);
        builder.addAction(0, string2, declineIntent);
        builder.setTimeoutAfter(timeout);
        Notification b = builder.build();
        return b;
    }
}
