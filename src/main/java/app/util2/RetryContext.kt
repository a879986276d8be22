package app.util2

/** Tells which fallback slots still allow a retry. */
interface RetryContext {
    fun canRetry(slot: Int): Boolean
}
