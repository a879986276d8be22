package app.util2

/** A source of long values read as a (value, position) pair after each successful [next]. */
interface ZeroSource {
    /** Moves to the next element; false when there is none. */
    fun next(): Boolean

    /** Value of the current element. */
    val zeroLong: Long

    /** Position of the current element. */
    val zeroPosition: Long

    /** Goes back to before the first element. */
    fun reset()
}
