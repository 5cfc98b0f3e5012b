/*
 * Every two seconds while talking, requests peer-connection stats for przetworzStatystyki.
 */
package pl.elraren.mhphone

import kotlinx.coroutines.delay

private suspend fun uruchomPetleStatystyk() {
    while (MaszynaPolaczen.stanWewn.value.faza == FazaRozmowy.ROZMOWA) {
        // A null pc skips this request but keeps the loop running.
        MaszynaPolaczen.pc?.getStats { raport ->
            MaszynaPolaczen.przetworzStatystyki(raport.statsMap)
        }
        delay(2000)
    }
}
