/*
 * Immutable pairing of a title string with a list of user profiles.
 */
package com.tellemex.ui.viewmodel

import com.tellemex.data.model.UserProfile

data class FollowListState(
    val title: String,
    val users: List<UserProfile>
)
