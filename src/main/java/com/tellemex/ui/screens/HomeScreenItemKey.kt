package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

/** Lazy 리스트 아이템 키 람다 — 인덱스의 아이템에 key 함수 적용 */
private class HomeScreenItemKey(
    private val key: (UserProfile) -> Any,
    private val items: List<UserProfile>
) : (Int) -> Any {
    /**
     * Index must be within items; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
