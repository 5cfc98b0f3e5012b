/*
 * Runs one sync round: it reports own undelivered messages, fetches newer messages and connection
 * signals, stores and acknowledges them, then applies returned delivery times. The stored chat
 * marker never decreases.
 */
package pl.elraren.mhphone

import android.content.Context
import pl.elraren.mhphone.baza.CzatDao
import pl.elraren.mhphone.baza.WiadomoscEncja

/**
 * Wykonuje jeden puls: wysyła identyfikatory niedostarczonych wiadomości, odbiera nowe i przekazuje sygnały rozmowy.
 * Zwraca liczbę nowych, nieprzeczytanych wiadomości spoza aktywnego czatu.
 */
suspend fun wykonajPuls(
    context: Context,
    ust: Ustawienia,
    api: Api,
    dao: CzatDao,
    aktywnyCzat: Int,
): Int {
    val czekajace = dao.niedostarczoneMoje(ust.mojeId)
    // A marker of 40 and a highest received value of 55 give 55; a null from the DAO counts as 0.
    val od = maxOf(ust.znacznikCzatu, dao.najwyzszeOdebrane(ust.mojeId) ?: 0L)
    val paczka = api.puls(od, czekajace)
    var nowychNieprzeczytanych = 0

    if (paczka.czat.wiadomosci.isNotEmpty()) {
        val encje = paczka.czat.wiadomosci.map { w ->
            val nazwa = if (w.typ == "zdjecie") {
                // nieudane pobranie zdjęcia zostawia wiadomość bez pliku
                try {
                    Zdjecia.zapisz(context, w.id, api.pobierzZdjecie(w.id))
                } catch (blad: ApiBlad) {
                    null
                }
            } else {
                null
            }
            WiadomoscEncja(
                id = w.id,
                odId = w.odId,
                doId = w.doId,
                typ = w.typ,
                tresc = w.tresc,
                plikLokalny = nazwa,
                wyslano = w.wyslano,
                dostarczono = null,
                przeczytana = w.odId == aktywnyCzat,
            )
        }
        // Saving before confirming means a failure in between leaves messages stored but
        // unconfirmed, rather than confirmed yet unsaved.
        dao.wstaw(encje)
        api.czatDostarczono(paczka.czat.wiadomosci.map { it.id })
        // Messages from the open chat's sender are already marked read, so only messages from
        // other senders are counted.
        nowychNieprzeczytanych = encje.count { !it.przeczytana }
    }

    // A smaller or equal server value leaves the marker unchanged.
    if (paczka.czat.znacznik > ust.znacznikCzatu) {
        ust.znacznikCzatu = paczka.czat.znacznik
    }
    paczka.czat.dostarczone.forEach { dao.ustawDostarczono(it.id, it.dostarczono) }

    MaszynaPolaczen.przyjmijSygnaly(paczka.sygnaly)
    return nowychNieprzeczytanych
}
