/*
 * Defers building the incoming-call notification: whoever holds this object gets a newly built
 * Notification each time invoke() runs. The builder comes from CallNotifications.createCallBuilder
 * with "calls_request_v1" and is filled from the captured fields.
 */
package app.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.welvirel.arabchat.R;

import kotlin.jvm.functions.Function0;

/**
 * Builds the incoming-call notification only when invoke() is called, using the fields captured
 * here.
 */
public final class CallNotificationProvider implements Function0 {
    public final Context context;
    public final String title;
    public final String text;
    public final PendingIntent contentIntent;
    public final PendingIntent declineIntent;
    public final PendingIntent answerIntent;
    /**
     * Passed to setTimeoutAfter, so it is a duration in milliseconds, after which the system
     * cancels the notification.
     */
    public final long timeout;

    public CallNotificationProvider(Context context, String title, String text, PendingIntent contentIntent, PendingIntent declineIntent, PendingIntent answerIntent, long timeout) {
        this.context = context;
        this.title = title;
        this.text = text;
        this.contentIntent = contentIntent;
        this.declineIntent = declineIntent;
        this.answerIntent = answerIntent;
        this.timeout = timeout;
    }

    @Override
    public final Object invoke() {
        Context context = this.context;
        NotificationCompat.Builder builder = CallNotifications.createCallBuilder(context, "calls_request_v1");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setCategory("call");
        builder.setContentIntent(contentIntent);
        // Decline is added before answer, which fixes their order among the actions. Both labels
        // go through LocaleUtils, so they follow the language chosen in the app and not only the
        // system language.
        builder.addAction(0, LocaleUtils.getLocalizedString(context, R.string.decline), declineIntent);
        builder.addAction(0, LocaleUtils.getLocalizedString(context, R.string.answer), answerIntent);
        builder.setTimeoutAfter(timeout);
        Notification b = builder.build();
        return b;
    }
}
