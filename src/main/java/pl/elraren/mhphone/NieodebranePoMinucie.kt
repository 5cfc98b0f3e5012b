package pl.elraren.mhphone

import kotlinx.coroutines.delay

// Kończy połączenie jako nieodebrane, jeśli po minucie nadal dzwoni.
internal suspend fun nieodebranePoMinucie() {
    delay(60_000)
    // Rechecked after the wait so an answered or ended call is left alone.
    if (MaszynaPolaczen.stanWewn.value.faza == FazaRozmowy.DZWONI) {
        MaszynaPolaczen.zakonczLokalnie("Nieodebrane")
    }
}
