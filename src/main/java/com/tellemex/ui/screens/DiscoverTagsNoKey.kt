package com.tellemex.ui.screens

// Default content type: every tag item shares the null type.
private object DiscoverTagsNoKey : (String) -> Any? {
    /**
     * Returning null puts every tag item in one shared content type.
     */
    override fun invoke(p1: String): Any? = null
}
