package app.media;

/** Marks a shared item that could not be copied. */
public final class CopyFailed {
    public static final CopyFailed INSTANCE = new CopyFailed();

    private CopyFailed() {
    }
}
