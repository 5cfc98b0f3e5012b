package pl.elraren.mhphone

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.elraren.mhphone.Pomoc.czekajNaTekst

/** Job 13: admin approvals. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule val regula = createEmptyComposeRule()
    private val serwer = Pomoc.serwer()
    private val adres = Pomoc.adres(serwer)
    private val adam = Telefon(adres, "Adam").zarejestruj()

    @After fun koniec() = serwer.stop()

    private fun stan(t: Telefon) = t.zapytanie("status.php")["stan"]!!.jsonPrimitive.content

    @Test fun administratorZatwierdzaIOdrzucaALista() {
        val ewa = Telefon(adres, "Ewa").zarejestruj()
        val jan = Telefon(adres, "Jan").zarejestruj()
        Pomoc.ustawienia(adres, adam)
        ActivityScenario.launch(MainActivity::class.java).use {
            regula.onNodeWithContentDescription("Akceptacja rejestracji").performClick()
            regula.czekajNaTekst("600100200 · Ewa@firma.pl")
            regula.czekajNaTekst("apka", substring = true)
            regula.onAllNodesWithText("Zatwierdź")[0].performClick()
            regula.czekajNaTekst("Jan Testowy")
            Pomoc.czekaj(regula, opis = "lista po decyzji") { regula.onAllNodesWithText("Ewa Testowy").fetchSemanticsNodes().isEmpty() }
            regula.onAllNodesWithText("Odrzuć")[0].performClick()
            regula.czekajNaTekst("Nikt nie czeka na zatwierdzenie.")
        }
        assertEquals(listOf("ZATWIERDZONY", "ZABLOKOWANY"), listOf(stan(ewa), stan(jan)))
    }
}
