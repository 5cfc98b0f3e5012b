/*
 * Hangs up from our side by sending the backend a signal chosen by the current call phase.
 */
package pl.elraren.mhphone

// --- sterowanie z naszej strony ---

suspend fun MaszynaPolaczen.rozlacz(s: StanRozmowy) {
    when (s.faza) {
        // While dialling the call is cancelled; connecting or talking sends HANGUP; runCatching
        // swallows any send failure.
        FazaRozmowy.WYBIERANIE -> runCatching { api!!.sygnalWyslij("CANCEL", polaczenieId = s.polaczenieId) }
        FazaRozmowy.LACZENIE, FazaRozmowy.ROZMOWA ->
            runCatching { api!!.sygnalWyslij("HANGUP", polaczenieId = s.polaczenieId) }
        else -> { /* nic */ }
    }
}
