package app.util2

import java.io.IOException

/** The network refused or could not carry the request. */
class NetworkException(message: String?) : IOException(message)
