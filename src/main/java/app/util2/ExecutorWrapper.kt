package app.util2

import java.util.concurrent.ExecutorService

/** An executor together with the most threads it may run at once. */
class ExecutorWrapper(
    val maxThreadCount: Int,
    val executorService: ExecutorService,
)
