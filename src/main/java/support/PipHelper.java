/*
 * Wraps the API 31 builder call that turns seamless picture-in-picture resizing on or off.
 */
package support;

import android.app.PictureInPictureParams;

public final class PipHelper {
    private PipHelper() {
    }

    /** API 31. */
    public static void setSeamlessResizeEnabled(PictureInPictureParams.Builder builder, boolean enabled) {
        builder.setSeamlessResizeEnabled(enabled);
    }
}
