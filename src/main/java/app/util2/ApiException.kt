package app.util2

import java.io.IOException

/** A failure reported with a numeric error [code]. */
class ApiException(val code: Int) : IOException("Error code $code")
