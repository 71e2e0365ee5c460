/*
 * Shows a dialog for creating a messenger group. It searches the user's followers through the
 * messenger API and lets the user tick up to 19 of them and name the group. It then posts the
 * trimmed name and the selected ids to the group-creation endpoint. Results, selection, error,
 * busy and loading flags are Compose state, so each change recomposes the dialog, and a success
 * passes the new group id and the name to onCreated.
 */
package com.tellemex.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tellemex.data.api.MessengerApi
import com.tellemex.data.api.rows
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CreateMessengerGroup(onDismiss: () -> Unit, onCreated: (Int, String) -> Unit) {
    var name by remember { mutableStateOf("") }; var q by remember { mutableStateOf("") }
    var friends by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Maps user id to username, and only the keys are sent as the members array.
    val selected = remember { mutableStateMapOf<Int, String>() }
    var err by remember { mutableStateOf<String?>(null) }; var busy by remember { mutableStateOf(false) }
    // Loading starts true so the progress bar shows before the first fetch finishes.
    var loading by remember { mutableStateOf(true) }; val sc = rememberCoroutineScope()
    // the short delay debounces typing in the search field
    LaunchedEffect(q) { loading = true; try {
        // A new q cancels this effect during the delay, so only a query left unchanged for 300 ms
        // reaches the server. The rethrown CancellationException keeps that cancellation out of
        // err, and success clears an earlier error.
        delay(300); friends = MessengerApi.request("messenger.php?action=contacts&friends_only=1&q=${Uri.encode(q)}").rows("contacts"); err = null
    } catch (e: CancellationException) { throw e } catch (e: Exception) { err = e.message } finally { loading = false } }
    // Outside taps and back presses are ignored while busy, so the dialog stays open until the
    // request ends.
    AlertDialog({ if (!busy) onDismiss() }, confirmButton = { TextButton({ busy = true; sc.launch { try {
        // Sends, for example, {"name":"Team","members":[4,9]}. If the reply lacks an integer
        // group_id, getInt throws and its message lands in err.
        val d = MessengerApi.request("chats.php?action=create-group", JSONObject().put("name", name.trim()).put("members", JSONArray(selected.keys.toList())))
        onCreated(d.getInt("group_id"), name.trim())
    } catch (e: CancellationException) { throw e } catch (e: Exception) { err = e.message } finally { busy = false } } }, enabled = !busy && name.isNotBlank() && selected.isNotEmpty()) { Text(if (busy) "Creating..." else "Create") } },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Cancel") } }, title = { Text("New group") },
        text = { Column { OutlinedTextField(name, { if (it.toByteArray(Charsets.UTF_8).size <= 100) name = it }, label = { Text("Group name") }, enabled = !busy, singleLine = true)
        Text("Choose 1-19 mutual followers. Everyone can leave the group.")
        // The query is capped at 100 characters, while the name above is capped at 100 UTF-8
        // bytes, so 50 two-byte characters already fill it.
        OutlinedTextField(q, { q = it.take(100) }, label = { Text("Search followers") }, enabled = !busy, singleLine = true)
        Text("${selected.size} selected"); if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Rows are keyed by user id, and a missing id reads as 0.
        LazyColumn(Modifier.heightIn(max = 240.dp)) { items(friends, key = { it.optInt("id") }) { f -> val id = f.optInt("id")
            Row(verticalAlignment = Alignment.Top) { val on = selected.containsKey(id)
                // Unticked boxes disable at 19 selections, while ticked ones stay enabled for
                // removal. Selections survive new searches because they are keyed by id.
                Checkbox(on, { checked -> if (checked) selected[id] = f.optString("username") else selected.remove(id) },
                    enabled = !busy && (selected.size < 19 || selected.containsKey(id)))
                Text("@${f.optString("username")}", Modifier.padding(top = 12.dp)) } } }
        // Shows the latest failure from either loading or creating.
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) } } })
}
