package app.util2

/** Retry through fallback [slot] after [delayMs] milliseconds. */
data class RetryDecision(
    val slot: Int,
    val delayMs: Long,
)
