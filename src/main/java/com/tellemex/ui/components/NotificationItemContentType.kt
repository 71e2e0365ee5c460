/*
 * Turns a per-notification content-type function into a lookup by index over the given list.
 */
package com.tellemex.ui.components

import com.tellemex.data.model.FishTokNotification

private class NotificationItemContentType(
    private val contentType: (FishTokNotification) -> Any?,
    private val items: List<FishTokNotification>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
