/*
 * Answers an incoming call by building the peer connection, applying the stored offer, creating an
 * answer and sending it in an ACCEPT signal, then starting the signal loop.
 */
package pl.elraren.mhphone

import org.webrtc.SessionDescription

internal suspend fun odbierzPolaczenie(s: StanRozmowy) {
    try {
        MaszynaPolaczen.zapewnijFabryke()
        MaszynaPolaczen.zbudujPolaczenie()
        val offer = SessionDescription(SessionDescription.Type.OFFER, MaszynaPolaczen.ostatniaOfertaSdp)
        // The offer must be set as the remote description before the answer is created, since the
        // answer is generated against it.
        MaszynaPolaczen.ustawZdalny(offer)
        val answer = MaszynaPolaczen.stworzOpis(oferta = false)
        MaszynaPolaczen.api!!.sygnalWyslij("ACCEPT", polaczenieId = s.polaczenieId, dane = MaszynaPolaczen.pakietSdp(answer))
        MaszynaPolaczen.uruchomPetleSygnalow()
    } catch (e: Exception) {
        try { MaszynaPolaczen.api!!.sygnalWyslij("HANGUP", polaczenieId = s.polaczenieId) } catch (_: Throwable) {}
        MaszynaPolaczen.zakonczLokalnie(przetlumaczBlad(e.message ?: "Błąd"))
    }
}
