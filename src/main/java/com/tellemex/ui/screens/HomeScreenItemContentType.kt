package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

/** Lazy 리스트 contentType 람다 — 인덱스의 아이템에 contentType 함수 적용 */
private class HomeScreenItemContentType(
    private val contentType: (UserProfile) -> Any?,
    private val items: List<UserProfile>
) : (Int) -> Any? {
    /**
     * Index must be within items; the lambda may return null for items without a type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
