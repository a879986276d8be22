package app.util2

/**
 * Untyped loader parameters. [context], [name] and [config] are cast by the factory, which
 * throws ClassCastException when one holds the wrong type.
 */
class LoaderParams(
    val context: Any?,
    val name: Any?,
    val config: Any?,
    val flagA: Boolean,
    val flagB: Boolean,
)
