/*
 * Compose UI tests of the call history, diagnostics and settings screens, each opened from the
 * contacts list of MainActivity while the app is logged in as Ola. Adam and Ola are registered on
 * a server started for each test instance. polaczenieOdAdama creates call records directly over
 * the HTTP API, and otworz waits for the contacts list before clicking a content description. Each
 * check waits for text through czekajNaTekst, which also runs the main looper and the composition
 * clock.
 */
package pl.elraren.mhphone

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.elraren.mhphone.Pomoc.czekajNaTekst

/** Jobs 10, 11 and 12: call history, diagnostics and settings, reached from the contacts. */
@RunWith(RobolectricTestRunner::class)
class EkranyTest {
    /**
     * An empty rule, because every test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val regula = createEmptyComposeRule()
    private val serwer = Pomoc.serwer()
    private val adres = Pomoc.adres(serwer)
    private val adam = Telefon(adres, "Adam").zarejestruj()
    private val ja = Telefon(adres, "Ola").zarejestruj(adam)

    @Before fun przygotuj() { Pomoc.ustawienia(adres, ja) }

    @After fun koniec() = serwer.stop()

    /** A call from Adam that this phone answers with [odpowiedz]. */
    private fun polaczenieOdAdama(odpowiedz: String) {
        // The reply to INVITE carries the new polaczenie_id; `!!` fails the test if it is missing.
        // The answer sends that id back as an Int parsed from the primitive's content.
        val id = adam.zapytanie("sygnal_wyslij.php", buildJsonObject { put("typ", "INVITE"); put("do_id", ja.id) })["polaczenie_id"]!!
        ja.zapytanie("sygnal_wyslij.php", buildJsonObject { put("typ", odpowiedz); put("polaczenie_id", id.jsonPrimitive.content.toInt()) })
    }

    private fun otworz(opis: String) {
        // Adam's entry shows up only after the contacts list has loaded, so clicking before then
        // could miss the node.
        regula.czekajNaTekst("Adam Testowy")
        regula.onNodeWithContentDescription(opis).performClick()
    }

    @Test fun historiaOdNajnowszychZWynikiemIOdswiezaniem() {
        // The REJECT call exists before the screen opens; the BUSY call is added later and must
        // appear only after the refresh click.
        polaczenieOdAdama("REJECT")
        ActivityScenario.launch(MainActivity::class.java).use {
            otworz("Historia połączeń")
            regula.czekajNaTekst("← Adam Testowy")
            regula.czekajNaTekst("odrzucone", substring = true)
            polaczenieOdAdama("BUSY")
            regula.onNodeWithText("Odśwież").performClick()
            regula.czekajNaTekst("zajęte", substring = true)
            // Every text node containing "·" counts as a history row, so exactly two such nodes
            // are expected, one per call.
            val wyniki = regula.onAllNodes(androidx.compose.ui.test.hasText("·", substring = true)).fetchSemanticsNodes()
                .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
            assertEquals(2, wyniki.size)
            // Newest first: the BUSY call ("zajęte") comes before the earlier REJECT
            // ("odrzucone").
            assertTrue(wyniki[0].endsWith("zajęte") && wyniki[1].endsWith("odrzucone"))
        }
    }

    @Test fun diagnostykaPokazujeSerwerIAdresZeStun() {
        // The responder on port 19302 is closed in finally, so the port is freed even when a wait
        // times out.
        val stun = StunTest.responder(19302)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                otworz("Diagnostyka")
                regula.czekajNaTekst("serwer: serwer zastępczy", substring = true)
                regula.czekajNaTekst("Adres publiczny: 127.0.0.1:", substring = true)
            }
        } finally { stun.close() }
    }

    @Test fun diagnostykaBezStun() {
        ActivityScenario.launch(MainActivity::class.java).use {
            otworz("Diagnostyka")
            // Without a responder the screen must say STUN does not answer.
            regula.czekajNaTekst("STUN nie odpowiada — adres publiczny nieznany")
        }
    }

    @Test fun ustawieniaZostajaCzuwanieStajeTrybOszczednyWOfercie() {
        shadowOf(Pomoc.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use { scenariusz ->
            otworz("Ustawienia")
            regula.onNodeWithText("Testuj serwer").performClick()
            regula.czekajNaTekst("Serwer odpowiada")
            // The interval field is found by its current value "5" and cleared, then filled with
            // "12" through its label.
            regula.onNodeWithText("5").performTextClearance()
            regula.onNodeWithText("Odstęp czuwania (s)").performTextInput("12")
            regula.onNodeWithText("Tryb oszczędny rozmów").performClick()
            // Switching background listening off is expected to stop UslugaCzuwania at once, which
            // nextStoppedService shows.
            regula.onNodeWithText("Czuwanie w tle").performClick()
            assertEquals(UslugaCzuwania::class.java.name, shadowOf(Pomoc.app).nextStoppedService.component!!.className)
            // After recreate, a fresh Ustawienia must read 12, true and false, which shows the
            // values were stored, not just kept in the UI.
            scenariusz.recreate()
            val ust = Ustawienia(Pomoc.app)
            assertEquals(listOf(12, true, false), listOf(ust.czuwanieInterwal, ust.oszczedny, ust.czuwanie))
            regula.onNodeWithContentDescription("Wstecz").performClick()
            otworz("Zadzwoń do Adam")
            // With oszczedny on, the INVITE Adam fetches must carry maxaveragebitrate=16000.
            Pomoc.czekaj(regula, opis = "INVITE") {
                adam.zapytanie("sygnal_pobierz.php").toString().contains("maxaveragebitrate=16000")
            }
        }
    }
}
