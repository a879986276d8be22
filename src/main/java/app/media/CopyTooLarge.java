package app.media;

/** Marks a shared file over the 64 MiB cap. */
public final class CopyTooLarge {
    public static final CopyTooLarge INSTANCE = new CopyTooLarge();

    private CopyTooLarge() {
    }
}
