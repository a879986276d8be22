package calls;

import android.content.Context;
import android.content.Intent;

import com.welvirel.arabchat.CallService;

public final class CallServiceControl {
    private CallServiceControl() {
    }

    /** Ends the ongoing-call service and clears the active call. */
    public static void stop(Context ctx) {
        CallService.activeCallId = null;
        ctx.stopService(new Intent(ctx, CallService.class));
    }
}
