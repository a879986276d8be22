package app.util2

/** Builds a [Loader] from its parameters. */
interface LoaderFactory {
    fun createLoader(params: LoaderParams): Loader
}
