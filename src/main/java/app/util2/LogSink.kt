package app.util2

/** Receives debug messages as a format string and its arguments. */
interface LogSink {
    fun debug(format: String, vararg args: Any?)
}
