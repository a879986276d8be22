package app.media;

import java.util.Map;

/** A shared file copied into the cache; info holds path, name, mime and size. */
public final class CopiedFile {
    public final Map info;

    public CopiedFile(Map info) {
        this.info = info;
    }
}
