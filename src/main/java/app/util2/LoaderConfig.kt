package app.util2

/** Configuration handed to a [Loader]. */
class LoaderConfig
