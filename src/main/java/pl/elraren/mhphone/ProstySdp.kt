/*
 * Makes every WebRTC SdpObserver callback a no-op, letting subclasses handle only the outcomes
 * they need.
 */
package pl.elraren.mhphone

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// pusty SdpObserver; podklasy nadpisują tylko potrzebne metody
open class ProstySdp : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    /**
     * Error text is discarded here unless a subclass overrides this.
     */
    override fun onCreateFailure(blad: String?) {}
    override fun onSetFailure(blad: String?) {}
}
