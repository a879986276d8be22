package app.util2

/** A failed credential request, by kind, with its message. */
sealed class RequestError(val message: String?)

/** The request was canceled. */
class CanceledError(message: String?) : RequestError(message)

/** The request was interrupted. */
class InterruptedError(message: String?) : RequestError(message)

/** No credentials were available. */
class NoCredentialsError(message: String?) : RequestError(message)

/** Any other or unknown failure. */
class GenericError(message: String?) : RequestError(message)
