/*
 * Holds a users reply whose profiles may arrive under either users or data.
 */
package com.tellemex.data.api

import com.tellemex.data.model.UserProfile

data class UsersResponse(
    val success: Any? = null,
    val status: String? = null,
    val users: List<UserDto>? = null,
    val data: List<UserDto>? = null,
    val error: String? = null,
) {
    /**
     * Takes users first, then data, else an empty list, and maps each entry to a profile on every
     * read.
     */
    val list: List<UserProfile>
        get() = (users ?: data ?: emptyList()).map { it.toDomain() }
}
