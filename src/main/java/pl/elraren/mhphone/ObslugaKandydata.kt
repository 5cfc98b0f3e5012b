/*
 * Packs a local ICE candidate into a JSON object with mid, indeks and sdp keys and sends it as a
 * CANDIDATE signal tagged with the current call id; any failure, including a null api, is ignored.
 */
package pl.elraren.mhphone

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.IceCandidate

// Wysyła lokalnego kandydata ICE do drugiej strony jako sygnał CANDIDATE.
internal suspend fun obslugaKandydata(candidate: IceCandidate) {
    try {
        val api = MaszynaPolaczen.api!!
        val polaczenieId = MaszynaPolaczen.stanWewn.value.polaczenieId
        val tresc = buildJsonObject {
            // A null sdpMid is sent as an empty string, so the mid key is always present.
            put("mid", candidate.sdpMid ?: "")
            put("indeks", candidate.sdpMLineIndex)
            put("sdp", candidate.sdp)
        }.toString()
        api.sygnalWyslij("CANDIDATE", polaczenieId = polaczenieId, dane = tresc)
    } catch (_: Throwable) { }
}
