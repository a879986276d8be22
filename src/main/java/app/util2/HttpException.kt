package app.util2

import java.io.IOException

/** A request answered with an HTTP error [statusCode]. */
class HttpException(val statusCode: Int) : IOException("HTTP status $statusCode")
