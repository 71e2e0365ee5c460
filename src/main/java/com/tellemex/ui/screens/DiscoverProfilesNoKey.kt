package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

// Default content type: every profile item shares the null type.
private object DiscoverProfilesNoKey : (UserProfile) -> Any? {
    /**
     * Returning null puts every profile item in one shared content type.
     */
    override fun invoke(p1: UserProfile): Any? = null
}
