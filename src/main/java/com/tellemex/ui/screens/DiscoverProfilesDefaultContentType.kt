package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

// Default content type: every profile item shares the null type.
private object DiscoverProfilesDefaultContentType : (UserProfile) -> Any? {
    /**
     * Returning null puts every profile item in one shared content type.
     */
    override fun invoke(profile: UserProfile): Any? = null
}
