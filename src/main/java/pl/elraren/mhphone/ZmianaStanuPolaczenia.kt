/*
 * Maps WebRTC connection state changes onto the call phase in the shared state. CONNECTED during
 * LACZENIE or WYBIERANIE moves the call to ROZMOWA and starts the stats loop. FAILED during setup
 * reports NIEUDANE, and FAILED during ROZMOWA sends HANGUP; both then end the call locally.
 */
package pl.elraren.mhphone

import org.webrtc.PeerConnection

// Reakcja na zmianę stanu połączenia WebRTC.
internal suspend fun zmianaStanuPolaczenia(nowy: PeerConnection.PeerConnectionState) {
    when (nowy) {
        PeerConnection.PeerConnectionState.CONNECTED -> {
            val s = MaszynaPolaczen.stanWewn.value
            // Only a setup phase is promoted, so a repeated CONNECTED while in ROZMOWA neither
            // resets startRozmowyMs nor starts another stats loop.
            if (s.faza == FazaRozmowy.LACZENIE || s.faza == FazaRozmowy.WYBIERANIE) {
                MaszynaPolaczen.stanWewn.value = s.copy(
                    faza = FazaRozmowy.ROZMOWA,
                    startRozmowyMs = System.currentTimeMillis(),
                )
                MaszynaPolaczen.uruchomPetleStatystyk()
            }
        }
        PeerConnection.PeerConnectionState.FAILED -> {
            val s = MaszynaPolaczen.stanWewn.value
            if (s.faza == FazaRozmowy.LACZENIE || s.faza == FazaRozmowy.WYBIERANIE) {
                // Nie udało się zestawić połączenia: raport NIEUDANE i lokalne zakończenie.
                try { MaszynaPolaczen.api!!.polaczenieRaport(s.polaczenieId, wynik = "NIEUDANE") }
                catch (_: Throwable) { }
                MaszynaPolaczen.zakonczLokalnie("Nie udało się zestawić bezpośredniego połączenia (sieć nie przepuszcza)")
            } else if (s.faza == FazaRozmowy.ROZMOWA) {
                try { MaszynaPolaczen.api!!.sygnalWyslij("HANGUP", polaczenieId = s.polaczenieId) } catch (_: Throwable) { }
                MaszynaPolaczen.zakonczLokalnie("Połączenie zerwane")
            }
        }
        else -> {}
    }
}
