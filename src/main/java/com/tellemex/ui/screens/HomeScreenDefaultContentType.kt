package com.tellemex.ui.screens

/** Default content type for a lazy list: always null. */
private object HomeScreenDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
