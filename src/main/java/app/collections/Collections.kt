/*
 * Copies a list by size: empty gives emptyList, one element gives a singleton list, and more gives
 * a fresh copy.
 */
package app.collections

/**
 * Returns a read-only list of *this* list's elements.
 */
fun <T> List<T>.toList(): List<T> {
    return when (size) {
        0 -> emptyList()
        1 -> java.util.Collections.singletonList(get(0))
        else -> this.toMutableList()
    }
}
