/*
 * Holds an auth reply whose success can arrive in several shapes. isSuccessful checks them in
 * order: a user present, a status of "success" in any case, then the success flag as a boolean, a
 * number whose integer part is 1, or the string "true" or "1".
 */
package com.tellemex.data.api

data class AuthResponse(
    val success: Any? = null,
    val status: String? = null,
    val token: String? = null,
    val user: UserDto? = null,
    val message: String? = null,
    val error: String? = null,
) {
    fun isSuccessful(): Boolean {
        return when {
            user != null -> true
            status?.equals("success", ignoreCase = true) == true -> true
            success is Boolean -> success
            success is Number -> success.toInt() == 1
            success is String -> success.equals("true", ignoreCase = true) || success == "1"
            else -> user != null
        }
    }
}
