// Stand-in for the org.webrtc media engine (native code that cannot run on the JVM).
// Only the members that MaszynaPolaczen and its fragments call. No audio flows: it writes offer and
// answer SDP with an Opus line, refuses a remote description without audio, reports one host
// candidate, goes CONNECTED once both descriptions are set and builds getStats from the candidates
// it holds.
package org.webrtc

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.Executors
import org.webrtc.audio.AudioDeviceModule

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    val mandatory = mutableListOf<KeyValuePair>()
}

class MediaStream
class DataChannel
class RtpReceiver
class RtpSender

open class MediaSource { fun dispose() {} }
class AudioSource : MediaSource()

class AudioTrack(val id: String) {
    var wlaczony = true
        private set
    fun setEnabled(enable: Boolean): Boolean { wlaczony = enable; return true }
    fun dispose() {}
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback { fun onStatsDelivered(report: RTCStatsReport) }

class PeerConnection internal constructor(private val obserwator: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {}
    }

    class IceServer private constructor(val urls: List<String>) {
        class Builder internal constructor(private val url: String) {
            fun createIceServer() = IceServer(listOf(url))
        }
        companion object {
            @JvmStatic fun builder(url: String) = Builder(url)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    // Callbacks come from one thread of their own, as the engine's signalling thread does.
    private val watek = Executors.newSingleThreadExecutor()
    private var lokalny: SessionDescription? = null
    private var zdalny: SessionDescription? = null
    private val sciezki = mutableListOf<AudioTrack>()
    private var lokalnyKandydat: String? = null
    private val zdalniKandydaci = mutableListOf<String>()
    private var stan = PeerConnectionState.NEW
    private var poczatekWymianyMs = 0L
    private var rttMs = -1L

    fun addTrack(track: AudioTrack, streamIds: List<String>): RtpSender {
        sciezki.add(track)
        return RtpSender()
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        // The offer is made at once on the calling thread and the constraints are ignored; the
        // real engine delivers it asynchronously on its signalling thread.
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, opis(111)))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val oferta = zdalny
        if (oferta == null || oferta.type != SessionDescription.Type.OFFER) {
            observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.")
            return
        }
        // The answer takes the payload type that the offer gives Opus.
        val payload = Regex("a=rtpmap:(\\d+) opus/48000/2").find(oferta.description)?.groupValues?.get(1)?.toInt()
        if (payload == null) {
            observer.onCreateFailure("No shared audio codec")
            return
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, opis(payload)))
    }

    /**
     * This SDP has no ICE credentials, fingerprint or candidates, unlike what the real engine
     * writes.
     */
    private fun opis(payload: Int): String = listOf(
        "v=0", "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
        "m=audio 9 UDP/TLS/RTP/SAVPF $payload 0", "c=IN IP4 0.0.0.0", "a=mid:0",
        if (sciezki.isEmpty()) "a=recvonly" else "a=sendrecv",
        "a=rtpmap:$payload opus/48000/2", "a=fmtp:$payload minptime=10;useinbandfec=1", "a=rtpmap:0 PCMU/8000",
    ).joinToString("\r\n", postfix = "\r\n")

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        lokalny = sdp
        observer.onSetSuccess()
        if (sdp.type == SessionDescription.Type.OFFER) poczatekWymianyMs = System.currentTimeMillis()
        else rttMs = System.currentTimeMillis() - poczatekWymianyMs
        watek.execute {
            val adres = adresLokalny()
            val kandydat = "candidate:1 1 udp 2122260223 $adres ${40000 + (System.nanoTime() % 20000)} typ host"
            lokalnyKandydat = kandydat
            obserwator.onIceCandidate(IceCandidate("0", 0, kandydat))
        }
        sprawdzPolaczenie()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        // A description without the audio section that the offer holds is refused.
        if (!sdp.description.contains("m=audio")) {
            observer.onSetFailure("Failed to set remote ${sdp.type.name.lowercase()} sdp: no audio section")
            return
        }
        zdalny = sdp
        if (sdp.type == SessionDescription.Type.ANSWER) rttMs = System.currentTimeMillis() - poczatekWymianyMs
        else poczatekWymianyMs = System.currentTimeMillis()
        observer.onSetSuccess()
        sprawdzPolaczenie()
    }

    private fun sprawdzPolaczenie() {
        if (lokalny == null || zdalny == null || stan != PeerConnectionState.NEW) return
        stan = PeerConnectionState.CONNECTED
        watek.execute {
            obserwator.onConnectionChange(PeerConnectionState.CONNECTING)
            obserwator.onConnectionChange(PeerConnectionState.CONNECTED)
        }
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        // Every candidate is stored and true is returned even before a remote description is set;
        // the real engine refuses a candidate in that case.
        zdalniKandydaci.add(candidate.sdp)
        return true
    }

    fun getStats(callback: RTCStatsCollectorCallback) {
        watek.execute {
            val t = System.currentTimeMillis() * 1000.0
            val mapa = LinkedHashMap<String, RTCStats>()
            val lok = lokalnyKandydat?.let { czesci(it) }
            val zdal = zdalniKandydaci.firstOrNull()?.let { czesci(it) }
            if (lok != null && zdal != null) {
                mapa["L1"] = RTCStats(t, "local-candidate", "L1", lok)
                mapa["R1"] = RTCStats(t, "remote-candidate", "R1", zdal)
                val para = mutableMapOf<String, Any>("localCandidateId" to "L1", "remoteCandidateId" to "R1",
                    "nominated" to true, "state" to "succeeded")
                // The round-trip time here is the gap between offer and answer; the real engine
                // measures it from ICE connectivity checks.
                if (rttMs >= 0) para["currentRoundTripTime"] = rttMs / 1000.0
                mapa["CP1"] = RTCStats(t, "candidate-pair", "CP1", para)
                mapa["T1"] = RTCStats(t, "transport", "T1", mapOf("selectedCandidatePairId" to "CP1"))
            }
            callback.onStatsDelivered(RTCStatsReport(t, mapa))
        }
    }

    // "candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type> ..."
    private fun czesci(kandydat: String): Map<String, Any>? {
        val p = kandydat.removePrefix("a=").split(" ")
        if (p.size < 8 || p[6] != "typ") return null
        return mapOf("address" to p[4], "port" to (p[5].toIntOrNull() ?: 0), "protocol" to p[2].lowercase(),
            "candidateType" to p[7])
    }

    private fun adresLokalny(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address }?.hostAddress
    }.getOrNull() ?: "127.0.0.1"

    fun close() {
        if (stan == PeerConnectionState.CLOSED) return
        stan = PeerConnectionState.CLOSED
        watek.shutdown()
    }

    fun dispose() = close()
}

class PeerConnectionFactory private constructor(private val adm: AudioDeviceModule?) {
    class InitializationOptions private constructor(val kontekst: Context) {
        class Builder internal constructor(private val kontekst: Context) {
            fun createInitializationOptions() = InitializationOptions(kontekst)
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder(context)
        }
    }

    class Builder internal constructor() {
        private var adm: AudioDeviceModule? = null
        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule) = apply { adm = audioDeviceModule }
        fun createPeerConnectionFactory() = PeerConnectionFactory(adm)
    }

    /**
     * rtcConfig and its ICE servers are ignored and null is never returned, whereas the real
     * factory can fail and give null.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}
