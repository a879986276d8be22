package app.util2

/** Supplies an object on demand; each call may build a new one. */
interface ObjectProvider {
    fun get(): Any
}
