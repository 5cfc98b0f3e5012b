/*
 * Bridges callback-based offer creation to a coroutine: the created SessionDescription resumes the
 * waiting continuation, and a failure resumes it with IllegalStateException.
 */
package pl.elraren.mhphone

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// --- PeerConnection ---

/** createOffer z kontynuacją. */
private class SurowyOpisObserver(
    private val c: CancellableContinuation<SessionDescription>,
) : ProstySdp() {
    override fun onCreateSuccess(sdp: SessionDescription) { c.resume(sdp) }
    /**
     * Uses "createOffer" as the message when WebRTC supplies no error text.
     */
    override fun onCreateFailure(blad: String?) { c.resumeWithException(IllegalStateException(blad ?: "createOffer")) }
}
