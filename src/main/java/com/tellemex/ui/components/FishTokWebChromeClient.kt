/*
 * Connects WebView chrome events to Compose state. File-chooser requests go to an activity result
 * launcher, and the pending callback is kept in fileChooserCallback so that code watching that
 * state can answer it once a result arrives. Camera and microphone requests are granted only when
 * the app already holds the matching Android permission, and only when both the page origin and
 * the start URL are HTTPS service.example. Progress and title events are copied into the shared
 * state holders that FishTokWebViewClient also writes.
 */
package com.tellemex.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class FishTokWebChromeClient(
    private val fileChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val fileChooserCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val context: Context,
    private val request: InAppBrowserRequest,
    private val loadingProgress: MutableIntState,
    private val isLoading: MutableState<Boolean>,
    private val canGoBack: MutableState<Boolean>,
    private val canGoForward: MutableState<Boolean>,
    private val pageTitle: MutableState<String>
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // An earlier callback that is still pending is answered with null before it is replaced,
        // so its page is not left waiting.
        fileChooserCallback.value?.onReceiveValue(null)
        fileChooserCallback.value = filePathCallback

        return try {
            // Without params there is no intent to launch, and returning false tells WebView that
            // this client will not invoke the callback.
            val intent = fileChooserParams?.createIntent() ?: return false
            fileChooserLauncher.launch(intent)
            true
        } catch (error: Exception) {
            // The callback is answered here, so true keeps WebView from answering it again.
            fileChooserCallback.value?.onReceiveValue(null)
            // Cleared so that a later chooser does not answer this callback a second time.
            fileChooserCallback.value = null
            true
        }
    }

    override fun onPermissionRequest(permissionRequest: PermissionRequest?) {
        if (permissionRequest == null) return

        val origin = permissionRequest.origin
        // Lowercased so that the host comparison below ignores case.
        val originHost = origin.host?.lowercase().orEmpty()
        val hasMicPermission = androidx.core.content.ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.RECORD_AUDIO
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val hasCameraPermission = androidx.core.content.ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.CAMERA
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        // Keeps only audio or video resources whose runtime permission is already granted, and
        // drops every other resource type. For example, a request for audio and video with only
        // RECORD_AUDIO granted leaves just RESOURCE_AUDIO_CAPTURE.
        val requestedResources = permissionRequest.resources.filter { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> hasMicPermission
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> hasCameraPermission
                else -> false
            }
        }.toTypedArray()

        // Both the requesting origin and the configured start URL must be HTTPS on
        // service.example, with port -1 (default) or 443.
        val allowMediaOriginMatch =
            origin.scheme == "https" &&
                originHost == "service.example" &&
                listOf(-1, 443).contains(origin.port) &&
                Uri.parse(request.url).host == "service.example"

        // Only the filtered subset is granted. If nothing survives the filter, or the origins do
        // not match, the whole request is denied.
        if (allowMediaOriginMatch && requestedResources.isNotEmpty()) {
            permissionRequest.grant(requestedResources)
            return
        }

        permissionRequest.deny()
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        loadingProgress.intValue = newProgress
        // Progress runs from 0 to 100, and only 100 clears the loading flag.
        isLoading.value = newProgress < 100
        // A null view reports false for both navigation flags.
        canGoBack.value = view?.canGoBack() == true
        canGoForward.value = view?.canGoForward() == true
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        // Blank titles and titles that begin with "http" are ignored, so a URL shown as a title
        // does not replace the current one.
        if (!title.isNullOrBlank() && !title.startsWith("http")) {
            pageTitle.value = title
        }
    }
}
