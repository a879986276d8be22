package app.util2

import java.io.IOException

/** Received data could not be decoded. */
class DecodingException(message: String?) : IOException(message)
