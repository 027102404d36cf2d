/*
 * Stand-in for the credential library's errors, which no registry here serves: e_2 with its type
 * a() and its message, f_2 built from both, and c_2 for a sign-in the user cancelled.
 */
package g

abstract class e_2(private val type: String, message: String?) : Exception(message) {
    fun a() = type
}

class f_2(type: String, message: String?) : e_2(type, message)

class c_2(message: String? = null) : e_2("cancelled", message)
