/*
 * Function0 whose invoke result depends on kind. Kind 0 tells the Dart side through MainActivity's
 * pushChannel that the push token changed. Any other kind returns the result of g.d_2.h for the
 * package name and the suffix .flutter.share_provider.
 */
package app.media;

import android.app.Activity;
import android.content.Context;

import com.welvirel.arabchat.MainActivity;

public final class ResultSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object target;

    public ResultSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    io.flutter.plugin.common.MethodChannel channel = ((MainActivity) target).pushChannel;
                    // No event is sent while pushChannel is null; kotlin.Unit.INSTANCE is returned either
                    // way.
                    if (channel != null) {
                        channel.invokeMethod("tokenChanged", null, null);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    C4.y_2 share = (C4.y_2) target;
                    // Prefers share.p as the context and falls back to share.o when it is null;
                    // either gives the same package name.
                    Context activity = (Activity) share.p;
                    // Authority of the share file provider.
                    return g.d_2.h((activity == null ? (Context) share.o : activity).getPackageName(), ".flutter.share_provider");
                }
        }
    }
}
