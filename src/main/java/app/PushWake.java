package app;

import kotlin.text.Regex;

/**
 * One push wake-up: its type ("call", "msg" or "sync") and, for a call, the call id.
 */
public final class PushWake {
    /** A call id is a UUID in its 36-character text form. */
    public static final Regex CALL_ID_PATTERN =
            new Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    public final String type;
    public final String callId;

    public PushWake(String type, String callId) {
        this.type = type;
        this.callId = callId;
    }
}
