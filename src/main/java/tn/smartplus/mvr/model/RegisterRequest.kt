/*
 * Groups a name, an email and a password as immutable values.
 */
package tn.smartplus.mvr.model

data class RegisterRequest(
    val nom: String,
    val email: String,
    val password: String
)
