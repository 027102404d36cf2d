/*
 * Turns a list of pairs into an insertion-ordered map, presizing the LinkedHashMap with
 * mapCapacity so it need not rehash while filling.
 */
package app.collections

/**
 * Calculate the initial capacity of a map.
 */
fun mapCapacity(expectedSize: Int): Int {
    if (expectedSize < 0) {
        return expectedSize
    }
    if (expectedSize < 3) {
        return expectedSize + 1
    }
    // Example: 6 expected entries give 6 / 0.75 + 1 = 9; at 2^30 or more the result is capped at
    // Int.MAX_VALUE.
    return if (expectedSize < (1 shl 30)) {
        // Sized so that the expected entries stay under a 0.75 load factor.
        (expectedSize / 0.75F + 1.0F).toInt()
    } else {
        Int.MAX_VALUE
    }
}

fun <K, V> ArrayList<Pair<K, V>>.toMap(): Map<K, V> {
    return when (size) {
        0 -> emptyMap()
        1 -> mapOf(this[0])
        else -> {
            val map = LinkedHashMap<K, V>(mapCapacity(size))
            // A duplicate key keeps the last pair's value but the first pair's position.
            for (pair in this) {
                map.put(pair.first, pair.second)
            }
            map
        }
    }
}
