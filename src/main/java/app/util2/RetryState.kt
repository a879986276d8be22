package app.util2

/** A failed attempt: what it threw and its 1-based attempt number. */
class RetryState(
    val exception: Throwable?,
    val attempt: Int,
)
