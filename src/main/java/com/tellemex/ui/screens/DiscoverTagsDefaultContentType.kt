package com.tellemex.ui.screens

// Default content type: every tag item shares the null type.
private object DiscoverTagsDefaultContentType : (String) -> Any? {
    /**
     * Returning null puts every tag item in one shared content type.
     */
    override fun invoke(tag: String): Any? = null
}
