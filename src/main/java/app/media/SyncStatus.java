/*
 * Seven status constants with no fields or behaviour of their own.
 */
package app.media;

public enum SyncStatus {
    UP_TO_DATE,
    NO_CONFIG,
    WAIT_FOR_UNMETERED,
    DEFERRED_FOREGROUND,
    NOTIFIED,
    COMMITTED,
    FAILED;
}
