/*
 * Polls the backend for signals and passes each to obsluzSygnal until the call leaves dialling,
 * ringing, connecting or talking.
 */
package pl.elraren.mhphone

import kotlinx.coroutines.delay

// --- pętle: odbieranie sygnałowania i statystyki ---

private suspend fun uruchomPetleSygnalow() {
    while (true) {
        val faza = MaszynaPolaczen.stanWewn.value.faza
        if (faza !in listOf(FazaRozmowy.WYBIERANIE, FazaRozmowy.DZWONI, FazaRozmowy.LACZENIE, FazaRozmowy.ROZMOWA)) return
        try {
            // Any fetch or handling error, including a null api, is ignored and retried next
            // round.
            MaszynaPolaczen.api!!.sygnalPobierz().forEach { MaszynaPolaczen.obsluzSygnal(it) }
        } catch (_: Throwable) { /* błąd pomijany, pętla próbuje dalej */ }
        // Polls every 3 s during a call, 1 s while setting up.
        delay(if (MaszynaPolaczen.stanWewn.value.faza == FazaRozmowy.ROZMOWA) 3000 else 1000)
    }
}
