package com.tellemex.ui.screens

/** Lazy 리스트 기본 contentType 람다 — 항상 null 반환 */
private object HomeScreenDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
