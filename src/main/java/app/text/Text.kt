/*
 * String helpers: the text after the last dot ("a.b.c" gives "c", no dot gives the whole string),
 * and a substring check for one error message.
 */
package app.text

fun String.substringAfterLastDot(): String {
    val index = lastIndexOf('.')
    return if (index == -1) this else substring(index + 1, length)
}

fun String.isSyncAccountError(): Boolean =
    indexOf("Unable to get sync account") >= 0
