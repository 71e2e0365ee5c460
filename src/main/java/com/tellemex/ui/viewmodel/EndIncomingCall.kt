/*
 * Ends an incoming call on the server and ignores the result.
 */
package com.tellemex.ui.viewmodel

import com.tellemex.data.model.CallSession

internal suspend fun FishTokViewModel.endIncomingCall(incoming: CallSession) {
    repository.endCall(incoming.callId)
}
