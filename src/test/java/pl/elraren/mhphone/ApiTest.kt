package pl.elraren.mhphone

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The error paths that every job rests on: Api turns each failure into ApiBlad with its code. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private fun blad(ust: Ustawienia, zapytanie: suspend Api.() -> Unit): String? =
        try { runBlocking { Api(ust).zapytanie() }; null } catch (e: ApiBlad) { e.message }

    @Test fun bledyKontaSerweraISieci() {
        val serwer = Pomoc.serwer()
        val adres = Pomoc.adres(serwer)
        val ust = Pomoc.ustawienia(null)
        assertEquals("Nie ustawiono adresu serwera", blad(ust) { status() })
        ust.ustawSerwerZeSkanu("Serwer testowy", "$adres/ ")
        assertEquals("BRAK_DOSTEPU", blad(ust) { status() })
        assertEquals("Wypełnij imię, nazwisko, telefon i e-mail", blad(ust) { rejestracja("Ola", "", "600", "o@f.pl") })
        val adam = Telefon(adres, "Adam").zarejestruj()
        val ola = Telefon(adres, "Ola").zarejestruj()
        ust.token = ola.token
        assertEquals("NIEZATWIERDZONY", blad(ust) { uzytkownicy() })
        adam.zapytanie("admin_decyzja.php", buildJsonObject { put("id", ola.id); put("decyzja", "odrzuc") })
        assertEquals("ZABLOKOWANY", blad(ust) { puls(0, emptyList()) })
        adam.zapytanie("admin_decyzja.php", buildJsonObject { put("id", ola.id); put("decyzja", "zatwierdz") })
        assertEquals("Brak uprawnień administratora", przetlumaczBlad(blad(ust) { adminOczekujacy() }!!))
        serwer.stop()
        assertEquals("Brak łączności z serwerem", blad(ust) { status() })
    }
}
