package app.util2

/** Something that can be stepped forward until it runs out. */
interface HasMore {
    /** Moves to the next element; false when there is none. */
    fun next(): Boolean
}
