package app.media;

import android.app.Activity;
import android.content.Context;

import com.welvirel.arabchat.MainActivity;

public final class ResultSupplier implements e6.a_2 {
    public final int kind;
    public final Object target;

    public ResultSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                {
                    D5.r_2 channel = ((MainActivity) target).tokenChannel;
                    // No event is sent while tokenChannel is null; T5.i_2.a is returned either
                    // way.
                    if (channel != null) {
                        channel.a("tokenChanged", null, null);
                    }
                    return T5.i_2.a;
                }
            default:
                {
                    C4.y_2 share = (C4.y_2) target;
                    // Uses the activity's package name and falls back to share.o when no activity
                    // is attached.
                    Context activity = (Activity) share.p;
                    // Authority of the share file provider.
                    return g.d_2.h((activity == null ? (Context) share.o : activity).getPackageName(), ".flutter.share_provider");
                }
        }
    }
}
