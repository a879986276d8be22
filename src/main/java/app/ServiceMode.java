package app;

/**
 * How MessagingService runs after a start: kept up while the app is visible, for a wake session
 * after a push, or not at all.
 */
public enum ServiceMode {
    PERSISTENT,
    WAKE,
    STOP
}
