/*
 * Disposal hook that stops the held WebView, blanks and empties it, destroys it, and then clears
 * the state so that the instance is no longer referenced.
 */
package com.tellemex.ui.components

import android.webkit.WebView

class WebViewDisposer(
    private val webViewInstance: androidx.compose.runtime.MutableState<WebView?>
) : androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
        webViewInstance.value?.apply {
            stopLoading()
            loadUrl("about:blank")
            removeAllViews()
            destroy()
        }
        webViewInstance.value = null
    }
}
