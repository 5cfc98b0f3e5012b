/*
 * Suspends for 2500 ms, then calls zamknijEkranKonca; if the calling coroutine is cancelled during
 * the delay, that call never runs.
 */
package pl.elraren.mhphone

import kotlinx.coroutines.delay
import pl.elraren.mhphone.MaszynaPolaczen.zamknijEkranKonca

suspend fun zamknijEkranKoncaPoChwili() {
    delay(2500)
    zamknijEkranKonca()
}
