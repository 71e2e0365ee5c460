/*
 * Implements the Messenger tab as one composable with two states: the chat list, or a single chat
 * when `open` holds a chat JSONObject. Chats come as JSON rows from chats.php and messages from
 * messenger.php, both fetched with MessengerApi.request inside LaunchedEffects. In every load or
 * send, cancellation is rethrown, an IOException becomes an offline notice and any other exception
 * shows its message. A chat opens from a list tap, from activeChatUser or from a newly created
 * group. Setting `open` back to null returns to the list, and the effect key open == null then
 * reloads it.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.data.api.MessengerApi
import com.tellemex.data.api.rows
import com.tellemex.data.model.UserAppSettings
import com.tellemex.ui.components.CallOrTextMessage
import com.tellemex.ui.components.VoiceNotePlayer
import com.tellemex.ui.components.VoiceRecordButton
import com.tellemex.ui.components.missedCallParts
import com.tellemex.ui.screens.MessagesScreenSlots as Slots
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokPrimary
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.theme.FishTokWarning
import com.tellemex.ui.viewmodel.FishTokViewModel
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// Every composable lambda written here captures state: the fixed ones live in MessagesScreenSlots.

/** A chat as chats.php?action=list gives it; a negative peer_id is a group, username "" then. */
private fun chatOf(peerId: Int, title: String, username: String, avatar: String) =
    JSONObject().put("peer_id", peerId).put("title", title).put("username", username).put("avatar", avatar)

/** The app's main screen: the Messenger chat list, or the chat opened from it or from a profile. */
@Composable
fun MessengerScreen(viewModel: FishTokViewModel) {
    // settings feeds the mute filter and is passed into the chat; online drives the offline banner
    // alongside the per-load offline flag.
    val settings by viewModel.appSettings.collectAsState(); val online by viewModel.isOnline.collectAsState()
    val chatUser by viewModel.activeChatUser.collectAsState()
    // A non-null `open` switches the whole screen to that chat. Because these remembers stay in
    // composition during the early return below, the loaded chats and the search survive a visit
    // to a chat.
    var chats by remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var open by remember { mutableStateOf<JSONObject?>(null) }
    var q by remember { mutableStateOf("") }; var err by remember { mutableStateOf<String?>(null) }; var offline by remember { mutableStateOf(false) }
    // sync is only a counter: bumping it changes the effect key and forces a reload.
    var loading by remember { mutableStateOf(false) }; var creating by remember { mutableStateOf(false) }; var sync by remember { mutableIntStateOf(0) }
    // The angler profile's Message button sets activeChatUser; it opens that chat once.
    LaunchedEffect(chatUser) { chatUser?.let { u -> open = chatOf(u.id, u.displayName.ifBlank { u.username }, u.username, u.avatar); viewModel.activeChatUser.value = null } }
    // Reloaded on Sync and on each return to the list, showing the offline copy first; a read that
    // fails offline is answered by MessengerApi from that copy, and only throws when there is none.
    LaunchedEffect(sync, open == null) { if (open == null) { loading = true; try {
        // Only while nothing is loaded yet, the cached copy is shown at once so the list is not
        // empty during the request. Later reloads keep the current rows until the new ones arrive.
        if (chats.isEmpty()) MessengerApi.cached("chats.php?action=list")?.let { chats = it.rows("chats") }
        // optBoolean yields false when the response has no "offline" field, which clears the
        // banner after a normal load.
        val d = MessengerApi.request("chats.php?action=list"); chats = d.rows("chats"); offline = d.optBoolean("offline"); err = null
    } catch (e: CancellationException) { throw e } catch (e: IOException) { offline = true; err = null } catch (e: Exception) { err = e.message } finally { loading = false } } }
    // The new group's id is negated because a negative peer_id marks a group, and the empty
    // username hides the call buttons. For example, id 12 opens peer_id -12.
    if (creating) CreateMessengerGroup({ creating = false }) { id, name -> creating = false; open = chatOf(-id, name, "", "") }
    // The early return skips drawing the list. The state above stays remembered, and the
    // create-group dialog has already been composed before this point.
    open?.let { MessengerChat(it, viewModel, settings) { open = null }; return }
    Column(Modifier.fillMaxSize().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Messages", Modifier.weight(1f), color = FishTokTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("New group", Modifier.clickable { creating = true }.padding(8.dp), color = FishTokSecondary, fontSize = 12.sp)
            // Sync is disabled while a load is running, so it cannot restart one that is in
            // flight.
            IconButton({ sync++ }, enabled = !loading, content = Slots.syncIcon) }
        // The search query is capped at 100 characters.
        OutlinedTextField(q, { q = it.take(100) }, Modifier.fillMaxWidth(), placeholder = Slots.searchHint, leadingIcon = Slots.searchIcon, singleLine = true)
        // The banner shows if the last load was marked offline or the view model reports no
        // connection.
        if (offline || !online) Text("You are offline. Showing the last loaded chats.", Modifier.fillMaxWidth(), color = FishTokWarning, fontSize = 12.sp)
        err?.let { Text(it, Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Muted users' chats are hidden (again on each change of the mutes); the search filters the
        // loaded list by title and username.
        val shown = remember(chats, q, settings.mutedUsers) { chats.filter { c -> val u = c.optString("username")
            (u.isEmpty() || !viewModel.isUserMuted(u)) && (q.isBlank() || c.optString("title").contains(q.trim(), true) || u.contains(q.trim(), true)) } }
        // The empty-state slot appears only after loading ends with no rows left after filtering.
        if (shown.isEmpty() && !loading) Slots.noConversations()
        // Rows are keyed by peer_id. Groups are negative, so they never clash with direct chats,
        // but a repeated peer_id would make LazyColumn throw on the duplicate key.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) { items(shown, key = { it.optInt("peer_id") }) { c -> val last = c.optString("last_message"); val unread = c.optInt("unread")
            Row(Modifier.fillMaxWidth().clickable { open = c }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text(c.optString("title"), color = FishTokTextPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // When missedCallParts recognises the last message, the preview becomes
                    // "Missed <first> call", for example "Missed video call"; otherwise the raw
                    // text is shown.
                    Text(missedCallParts(last)?.let { "Missed ${it.first} call" } ?: last, color = FishTokTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // The unread badge is shown only for a count above zero.
                if (unread > 0) Text("$unread", Modifier.background(FishTokSecondary, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp), color = FishTokTextPrimary, fontSize = 11.sp) } } }
    }
}

/**
 * One open chat: its messages oldest first, the call buttons (direct chats only) and the send box;
 * settings are passed so a change of mutes or of messagesEnabled recomposes it.
 */
@Composable
private fun MessengerChat(chat: JSONObject, viewModel: FishTokViewModel, settings: UserAppSettings, onBack: () -> Unit) {
    // peer_id is negative for groups, and username is empty then, which drives the group sender
    // labels and hides the call buttons.
    val peer = chat.optInt("peer_id"); val username = chat.optString("username"); val avatar = chat.optString("avatar")
    val me by viewModel.currentUser.collectAsState(); val sc = rememberCoroutineScope(); val list = rememberLazyListState()
    // Keyed on peer, so switching chats resets the messages, draft and error. sending and reload
    // are not keyed and carry over.
    var messages by remember(peer) { mutableStateOf<List<JSONObject>>(emptyList()) }; var text by remember(peer) { mutableStateOf("") }
    var err by remember(peer) { mutableStateOf<String?>(null) }; var sending by remember { mutableStateOf(false) }; var reload by remember { mutableIntStateOf(0) }
    // Refetches the whole list when the peer changes or reload is bumped (refresh button or a sent
    // voice note). On failure the previous messages stay and only err is set.
    LaunchedEffect(peer, reload) { try { messages = MessengerApi.request("messenger.php?action=messages&peer_id=$peer").rows("messages"); err = null }
        catch (e: CancellationException) { throw e } catch (e: IOException) { err = "You are offline. Messages could not be loaded." } catch (e: Exception) { err = e.message } }
    // Jumps to the newest message whenever the count changes, such as after a load or a send. A
    // reload that returns the same count does not scroll.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) list.scrollToItem(messages.size - 1) }
    // Sends the trimmed draft and appends the message the server returns, without a refetch. The
    // draft is cleared only on success, so failed text stays in the box. While sending is true,
    // the field and the send button are disabled.
    fun send() { val t = text.trim(); sending = true; sc.launch { try {
        messages = messages + MessengerApi.request("messenger.php?action=send", JSONObject().put("peer_id", peer).put("text", t)).getJSONObject("message"); text = ""; err = null
    } catch (e: CancellationException) { throw e } catch (e: IOException) { err = "You are offline. The message was not sent." } catch (e: Exception) { err = e.message } finally { sending = false } } }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack, content = Slots.backIcon)
            Text(chat.optString("title"), Modifier.weight(1f), color = FishTokTextPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton({ reload++ }, content = Slots.refreshIcon)
            // Call buttons appear only in direct chats; the last argument is false for a voice
            // call and true for a video call.
            if (username.isNotEmpty()) { IconButton({ viewModel.startCall(username, avatar, false) }, content = Slots.voiceCallIcon)
                IconButton({ viewModel.startCall(username, avatar, true) }, content = Slots.videoCallIcon) } }
        err?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // A message counts as mine when from_user_id equals the current user's id. While
        // currentUser is null, no message does.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = list) { items(messages, key = { it.optInt("id") }) { m -> val mine = m.optInt("from_user_id") == me?.id
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                // Sender handles are shown only on other people's messages in group chats.
                if (!mine && peer < 0) Text("@${m.optString("from_username")}", color = FishTokTextSecondary, fontSize = 11.sp)
                Surface(color = if (mine) FishTokPrimary else FishTokCardBg, shape = RoundedCornerShape(12.dp)) { Column(Modifier.padding(10.dp)) {
                    // A non-empty voice_id renders a voice note with its voice_seconds; anything
                    // else goes through CallOrTextMessage as text.
                    if (m.optString("voice_id").isNotEmpty()) VoiceNotePlayer(m.optString("voice_id"), m.optInt("voice_seconds")) else CallOrTextMessage(m.optString("text"), FishTokTextPrimary) } }
                // A recognised missed-call message in a direct chat gets a call-back button, which
                // places a video call when the first part is "video" and a voice call otherwise.
                missedCallParts(m.optString("text"))?.takeIf { username.isNotEmpty() }?.let { call ->
                    TextButton({ viewModel.startCall(username, avatar, call.first == "video") }, content = Slots.callBackContent) } } } }
        when {
            // The order of these checks matters: the block notice wins over the messages-off
            // notice. Groups, which have an empty username, skip the mute check.
            username.isNotEmpty() && viewModel.isUserMuted(username) -> Text("You blocked @$username. Unmute them in Settings to message.", color = FishTokTextSecondary, fontSize = 12.sp)
            !settings.messagesEnabled -> Text("Messages are turned off in Settings.", color = FishTokTextSecondary, fontSize = 12.sp)
            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                // The draft is capped at 2000 characters and grows to at most four lines.
                OutlinedTextField(text, { text = it.take(2000) }, Modifier.weight(1f), placeholder = { Text("Message ${chat.optString("title")}") }, enabled = !sending, maxLines = 4)
                // After a voice note is recorded for this peer, bumping reload refetches the
                // messages so the note appears.
                VoiceRecordButton(peer, !sending) { reload++ }
                IconButton({ send() }, enabled = !sending && text.isNotBlank(), content = Slots.sendIcon) }
        }
    }
}
