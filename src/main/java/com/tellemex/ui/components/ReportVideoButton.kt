/*
 * Shows a flag icon that opens a dialog for reporting a video, or a user when userId is given,
 * with a category from a fixed list and a free-text reason. Sending builds a JSON payload, posts
 * it on the IO dispatcher with the current bearer token, and turns the outcome into the success or
 * error state that the dialog then shows. Show, category, reason and success reset when videoId
 * changes, while menu, busy and error do not. The busy flag locks inputs and dismissal while a
 * request is in flight.
 */
package com.tellemex.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.tellemex.data.api.FishTokApiClient
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * This client does not follow redirects, so a 3xx answer comes back as a non-successful response
 * and counts as a failure. Connecting and reading each time out after 20 seconds.
 */
private val reportClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

@Composable
fun ReportVideoButton(videoId: Int, userId: Int? = null) {
    var show by remember(videoId) { mutableStateOf(false) }
    var category by remember(videoId) { mutableStateOf("sexual_content") }
    var reason by remember(videoId) { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var success by remember(videoId) { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // linkedMapOf keeps insertion order, so the dropdown lists categories in this order. Keys are
    // the values sent as "category" and labels are what the user sees. The default category above
    // must be one of these keys, because getValue throws on a missing key.
    val options = linkedMapOf(
        "sexual_content" to "Sexual or indecent content",
        "child_safety" to "Child safety",
        "violence" to "Violence",
        "hate" to "Hate",
        "harassment" to "Harassment",
        "self_harm" to "Self-harm",
        "spam" to "Spam",
        "other" to "Other"
    )

    // Tapping only opens the dialog. Nothing is sent until the confirm button is pressed.
    IconButton(onClick = { show = true }) {
        Icon(
            Icons.Default.Flag,
            contentDescription = if (userId == null) "Report harmful content" else "Report user"
        )
    }

    if (show) {
        // Tapping outside or pressing back is ignored while busy, so the dialog stays up until the
        // request finishes.
        AlertDialog(
            onDismissRequest = { if (!busy) show = false },
            title = { Text(if (success) "Report received" else "Report harmful content") },
            text = {
                Column {
                    if (success) {
                        Text("Your report was sent privately to Reelhub admins for review.")
                    } else {
                        Text("Do not download or share copies of harmful material.")
                        TextButton(
                            onClick = { menu = true },
                            enabled = !busy
                        ) {
                            // Category is only ever set to the default or to a key from options,
                            // so getValue always finds a label here.
                            Text(options.getValue(category))
                        }
                        DropdownMenu(
                            expanded = menu,
                            onDismissRequest = { menu = false }
                        ) {
                            options.forEach { (key, label) ->
                                DropdownMenuItem(
                                    text = { Text(label) },
                                    onClick = {
                                        category = key
                                        menu = false
                                    }
                                )
                            }
                        }
                        // An edit that would push the reason over the cap is dropped whole rather
                        // than truncated. For example, 499 bytes plus a two-byte "é" gives 501
                        // bytes, so the old text stays.
                        OutlinedTextField(
                            value = reason,
                            onValueChange = {
                                // Reason is capped at 500 UTF-8 bytes
                                if (it.toByteArray(Charsets.UTF_8).size <= 500) {
                                    reason = it
                                }
                            },
                            enabled = !busy,
                            maxLines = 5,
                            label = { Text("Details") }
                        )
                        // The error is cleared each time a new send starts, so only the latest
                        // failure is shown.
                        error?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (success) {
                            // After success the confirm button only closes the dialog and sends
                            // nothing.
                            show = false
                            return@TextButton
                        }
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // Exceptions thrown here by error() or check() propagate out of
                                // withContext to the catch below, and their messages become the
                                // shown error text.
                                withContext(Dispatchers.IO) {
                                    // With no token an IllegalStateException carrying the sign-in
                                    // message is thrown before any request is built.
                                    val token = FishTokApiClient.authToken
                                        ?: error("Please sign in first.")
                                    val payload = JSONObject()
                                        .put("category", category)
                                        .put(
                                            "reason",
                                            if (userId == null) {
                                                // Video reports send the trimmed reason as is. User
                                                // reports prefix it with the category label, for
                                                // example "[Spam] repeated links".
                                                reason.trim()
                                            } else {
                                                "[${options.getValue(category)}] ${reason.trim()}"
                                            }
                                        )
                                    // Only user reports carry user_id, and they go to a different
                                    // endpoint without the videoId.
                                    if (userId != null) {
                                        payload.put("user_id", userId)
                                    }
                                    val endpoint = if (userId == null) {
                                        "videos.php?action=report&id=$videoId"
                                    } else {
                                        "safety_report.php"
                                    }
                                    val request = Request.Builder()
                                        .url("https://reelhub.example/api/$endpoint")
                                        .header("Authorization", "Bearer $token")
                                        .post(
                                            payload.toString()
                                                .toRequestBody("application/json".toMediaType())
                                        )
                                        .build()
                                    // use closes the response when the block ends, whether it ends
                                    // normally or by throwing.
                                    reportClient.newCall(request).execute().use { response ->
                                        val json = runCatching {
                                            // An empty or non-JSON body leaves json null, which
                                            // then fails the success test below.
                                            JSONObject(response.body?.string().orEmpty())
                                        }.getOrNull()
                                        // Reject the result if the signed-in account changed meanwhile
                                        check(FishTokApiClient.authToken == token) {
                                            "Your session changed. Please retry."
                                        }
                                        // A report succeeds only with both an HTTP success status
                                        // and "success": true in the body. A non-empty server
                                        // "error" string is shown, otherwise the generic retry
                                        // message.
                                        if (!response.isSuccessful || json?.optBoolean("success") != true) {
                                            error(json?.optString("error")?.ifEmpty { null } ?: "Report not sent. Please retry.")
                                        }
                                    }
                                }
                                // This line is reached only when the IO block finished without
                                // throwing.
                                success = true
                            } catch (exception: CancellationException) {
                                // Cancellation is rethrown so that a cancelled scope, for example
                                // when the composable leaves composition, is not shown as a report
                                // error.
                                throw exception
                            } catch (exception: Exception) {
                                error = exception.message ?: "Report not sent."
                            } finally {
                                // The finally block re-enables the inputs on success, on failure
                                // and on cancellation.
                                busy = false
                            }
                        }
                    },
                    enabled = !busy && (success || reason.trim().length >= 5)
                ) {
                    // The button around this label is enabled only when idle and either done or
                    // the trimmed reason has at least 5 characters. For example, "  abcd " trims
                    // to 4 characters and keeps it disabled.
                    Text(
                        when {
                            success -> "Done"
                            busy -> "Sending..."
                            else -> "Send report"
                        }
                    )
                }
            },
            dismissButton = {
                if (!success) {
                    // Cancel is hidden after success. Closing the dialog keeps the category and
                    // reason, since they reset only when videoId changes.
                    TextButton(
                        onClick = { show = false },
                        enabled = !busy
                    ) {
                        Text("Cancel")
                    }
                }
            }
        )
    }
}
