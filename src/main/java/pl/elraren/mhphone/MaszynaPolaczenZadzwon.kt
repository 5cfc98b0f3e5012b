package pl.elraren.mhphone

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.elraren.mhphone.MaszynaPolaczen.api
import pl.elraren.mhphone.MaszynaPolaczen.pakietSdp
import pl.elraren.mhphone.MaszynaPolaczen.stanWewn
import pl.elraren.mhphone.MaszynaPolaczen.straznikCzasu
import pl.elraren.mhphone.MaszynaPolaczen.stworzOpis
import pl.elraren.mhphone.MaszynaPolaczen.uruchomPetleSygnalow
import pl.elraren.mhphone.MaszynaPolaczen.zakonczLokalnie
import pl.elraren.mhphone.MaszynaPolaczen.zakres
import pl.elraren.mhphone.MaszynaPolaczen.zapewnijFabryke
import pl.elraren.mhphone.MaszynaPolaczen.zbudujPolaczenie

/**
 * Dzwoni do podanego użytkownika: buduje połączenie, wysyła ofertę SDP
 * i uruchamia strażnika czasu oczekiwania na odebranie.
 */
suspend fun zadzwon(doId: Int) {
    try {
        zapewnijFabryke()
        zbudujPolaczenie()
        val oferta = stworzOpis(true)

        // Serwer zwraca identyfikator połączenia, którego używamy w dalszej sygnalizacji.
        val polId = api!!.sygnalWyslij("INVITE", doId, 0, pakietSdp(oferta))
        // Hung up while the INVITE was on its way: the CANCEL that rozlacz had no id for.
        if (stanWewn.value.faza != FazaRozmowy.WYBIERANIE) {
            runCatching { api!!.sygnalWyslij("CANCEL", doId, polId) }
            return
        }
        // Saved before the signal loop and the watchdog start, because the watchdog reads
        // polaczenieId when sending CANCEL.
        stanWewn.value = stanWewn.value.copy(polaczenieId = polId)
        uruchomPetleSygnalow()

        // WATCHDOG: jeśli po 45 s faza wciąż WYBIERANIE → anuluj
        straznikCzasu = zakres.launch {
            delay(45000)
            // Only a call still in WYBIERANIE after 45 s is cancelled; any other phase leaves the
            // call alone.
            if (stanWewn.value.faza != FazaRozmowy.WYBIERANIE) return@launch
            try {
                // A failed CANCEL is ignored so the call still ends locally.
                api!!.sygnalWyslij("CANCEL", 0, stanWewn.value.polaczenieId, "{\"powod\":\"TIMEOUT\"}")
            } catch (_: Throwable) {}
            zakonczLokalnie("Nie odebrano")
        }
    } catch (e: Exception) {
        // Any setup failure ends the call locally; "Błąd" is used when the exception has no
        // message.
        zakonczLokalnie(przetlumaczBlad(e.message ?: "Błąd"))
    }
}
