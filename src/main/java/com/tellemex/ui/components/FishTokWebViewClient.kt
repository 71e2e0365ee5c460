package com.tellemex.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class FishTokWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val hasLoadError: MutableState<Boolean>,
    private val currentUrl: MutableState<String>,
    private val canGoBack: MutableState<Boolean>,
    private val canGoForward: MutableState<Boolean>,
    private val request: InAppBrowserRequest,
    private val sessionBootstrapped: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val errorMessage: MutableState<String>
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        hasLoadError.value = false
        // The fragment is stripped, so page#a and page#b report the same URL.
        url?.let { currentUrl.value = it.substringBefore('#') }
        canGoBack.value = view?.canGoBack() == true
        canGoForward.value = view?.canGoForward() == true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        url?.let { currentUrl.value = it.substringBefore('#') }
        canGoBack.value = view?.canGoBack() == true
        canGoForward.value = view?.canGoForward() == true

        val trustedHost = Uri.parse(request.url).host?.lowercase()
        val loadedHost = url?.let { Uri.parse(it).host?.lowercase() }
        // Both the configured URL and the loaded page must be HTTPS service.example on port -1 or
        // 443 before the token is written.
        val sessionToken = request.sessionToken
        // Seed the site's localStorage with the app session once, then reload so the page picks it up.
        if (
            !sessionBootstrapped.value &&
            !sessionToken.isNullOrBlank() &&
            trustedHost == "service.example" &&
            loadedHost == "service.example" &&
            Uri.parse(request.url).scheme == "https" &&
            listOf(-1, 443).contains(Uri.parse(request.url).port) &&
            Uri.parse(url).scheme == "https" &&
            listOf(-1, 443).contains(Uri.parse(url).port)
        ) {
            // A missing user JSON falls back to an empty object string.
            val sessionUserJson = request.sessionUserJson ?: "{}"
            // JSONObject.quote wraps each value in double quotes and escapes quotes, backslashes
            // and control characters, so each value becomes one JavaScript string literal.
            val script = "localStorage.setItem('fishtok_token', ${JSONObject.quote(sessionToken)});" +
                "localStorage.setItem('fishtok_user', ${JSONObject.quote(sessionUserJson)});"

            // The reload runs after the flag is set, so the finish of that reload fails the first
            // condition and the seeding does not repeat.
            view?.evaluateJavascript(script) {
                sessionBootstrapped.value = true
                view.loadUrl(request.url)
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or URL leaves the load to WebView.
        val requestUrl = request?.url?.toString() ?: return false
        val scheme = requestUrl.let { Uri.parse(it).scheme }?.lowercase()

        // The scheme is lowercased, but the host is compared exactly as given.
        if (scheme == "fishtok" && request.url.host == "call-ended") {
            onDismiss()
            return true
        }
        if (scheme == "http" || scheme == "https") {
            // The target is recorded before loading, and returning false lets WebView load it
            // itself.
            currentUrl.value = requestUrl.substringBefore('#')
            return false
        }

        return try {
            // NEW_TASK is added because the stored context is not known to be an Activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            // When no activity can handle the URL, the exception is caught and false hands the URL
            // back to WebView.
            false
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Subresource failures are ignored, so only a failed page load shows the error state.
        if (request?.isForMainFrame == true) {
            hasLoadError.value = true
            errorMessage.value = error?.description?.toString() ?: "Network error occurred."
        }
    }
}
