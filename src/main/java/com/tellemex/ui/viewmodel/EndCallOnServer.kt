/*
 * Ends a call server-side, skipping null ids and reporting unconfirmed hang-ups.
 */
package com.tellemex.ui.viewmodel

internal suspend fun FishTokViewModel.endCallOnServer(callId: String?) {
    if (callId == null) return
    if (!repository.endCall(callId)) {
        callErrorMessage.value = "Your call has closed locally, but the server could not confirm hang-up. Check your connection."
    }
}
