package app.util2

import java.io.IOException

/** A response that does not have the expected form. */
class InvalidResponseException(message: String?) : IOException(message)
