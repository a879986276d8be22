/*
 * Reads EXTRA_STREAM through the typed getters added in API 33, as one Uri or as a list.
 */
package compat;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

/** Typed extra getters of API 33 and up. */
public final class IntentApi34 {
    private IntentApi34() {
    }

    public static Uri getStreamUri(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static List<Uri> getStreamUris(Intent intent) {
        // Returns null when the extra is absent.
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
