/*
 * Tests the account flow from the registration form: a missing server address, the first phone
 * being approved at once, a second phone waiting until the administrator approves or rejects it,
 * an unknown token sending the app back to registration, and settings surviving an activity
 * recreate. zarejestruj fills the four fields by their labels and presses the button.
 * Administrator decisions go over the HTTP API while the screen stays open, so the waits see the
 * app react without a restart.
 */
package pl.elraren.mhphone

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.elraren.mhphone.Pomoc.czekajNaTekst

/** Jobs 1-3: the start screen, registration, waiting for approval, lost access. */
@RunWith(RobolectricTestRunner::class)
class KontoTest {
    @get:Rule val regula = createEmptyComposeRule()
    private val serwer = Pomoc.serwer()
    private val adres = Pomoc.adres(serwer)

    @After fun koniec() = serwer.stop()

    private fun zarejestruj() {
        // Each field is found by its label text and typed into in this order.
        listOf("Imię" to "Ola", "Nazwisko" to "Nowak", "Numer telefonu" to "600200300", "E-mail" to "ola@firma.pl")
            .forEach { (pole, tekst) -> regula.onNodeWithText(pole).performTextInput(tekst) }
        regula.onNodeWithText("ZAREJESTRUJ TELEFON").performClick()
    }

    @Test fun bezSerweraRejestracjaMowiOBrakuAdresu() {
        // Null leaves the server address unset, so registration has nowhere to go.
        Pomoc.ustawienia(null)
        ActivityScenario.launch(MainActivity::class.java).use {
            zarejestruj()
            regula.czekajNaTekst("Nie ustawiono adresu serwera")
        }
    }

    @Test fun pierwszyTelefonJestAdministratoremIWidziKontakty() {
        val ust = Pomoc.ustawienia(adres)
        ActivityScenario.launch(MainActivity::class.java).use {
            zarejestruj()
            regula.czekajNaTekst("Kontakty")
            // Being the first registered phone, the account is expected to be stored as
            // ZATWIERDZONY.
            assertEquals("ZATWIERDZONY", ust.stanKonta)
        }
    }

    @Test fun drugiTelefonCzekaAzAdministratorZatwierdzi() {
        // Adam registers first, so the phone filled in on screen is the second and must wait.
        val admin = Telefon(adres, "Adam").zarejestruj()
        val ust = Pomoc.ustawienia(adres)
        ActivityScenario.launch(MainActivity::class.java).use {
            zarejestruj()
            regula.czekajNaTekst("Czeka na zatwierdzenie")
            // ust.mojeId is read only after the waiting screen appears, by which point the app has
            // stored the id the server gave it.
            admin.zapytanie("admin_decyzja.php", buildJsonObject { put("id", ust.mojeId); put("decyzja", "zatwierdz") })
            regula.czekajNaTekst("Kontakty")
        }
    }

    @Test fun odrzuconyTelefonWidziPowodBlokady() {
        val admin = Telefon(adres, "Adam").zarejestruj()
        val ust = Pomoc.ustawienia(adres)
        ActivityScenario.launch(MainActivity::class.java).use {
            zarejestruj()
            regula.czekajNaTekst("Czeka na zatwierdzenie")
            admin.zapytanie("admin_decyzja.php", buildJsonObject {
                put("id", ust.mojeId); put("decyzja", "odrzuc"); put("powod", "Numer spoza firmy")
            })
            regula.czekajNaTekst("Konto zablokowane")
            regula.czekajNaTekst("Numer spoza firmy")
        }
    }

    @Test fun nieznanyTokenWracaDoRejestracjiZKomunikatem() {
        val ust = Pomoc.ustawienia(adres)
        // The server does not know this token, while the local state claims an approved account.
        ust.token = "nieznany"; ust.stanKonta = "ZATWIERDZONY"
        ActivityScenario.launch(MainActivity::class.java).use {
            regula.czekajNaTekst("Serwer nie rozpoznaje tego telefonu — zarejestruj się ponownie")
            // The token is expected to have been reset to an empty string.
            assertEquals("", ust.token)
        }
    }

    @Test fun ustawieniaMajaOsobneKluczeIPrzetrwajaRestart() {
        val ust = Pomoc.ustawienia(adres)
        // Five fields are written directly; after recreate, a new Ustawienia must read them back
        // along with the server address, so no two of them share a key.
        ust.nazwisko = "Nowak"; ust.znacznikCzatu = 42L; ust.czuwanie = false; ust.czuwanieInterwal = 9; ust.oszczedny = true
        ActivityScenario.launch(MainActivity::class.java).use { it.recreate() }
        val po = Ustawienia(Pomoc.app)
        assertEquals(listOf(adres, "Nowak", 42L, false, 9, true),
            listOf(po.serwer, po.nazwisko, po.znacznikCzatu, po.czuwanie, po.czuwanieInterwal, po.oszczedny))
    }
}
