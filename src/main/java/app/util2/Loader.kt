package app.util2

/** A loader built by a [LoaderFactory]. */
interface Loader
