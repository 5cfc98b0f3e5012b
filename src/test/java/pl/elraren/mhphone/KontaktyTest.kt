/*
 * Tests the contacts screen for an approved user and for the administrator. The server and Adam
 * exist for each test instance, and each test picks the account the app uses through
 * Pomoc.ustawienia before launching MainActivity. The checks wait for text and click nodes by text
 * or content description.
 */
package pl.elraren.mhphone

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.elraren.mhphone.Pomoc.czekajNaTekst

/** Job 5: the contacts screen. */
@RunWith(RobolectricTestRunner::class)
class KontaktyTest {
    @get:Rule val regula = createEmptyComposeRule()
    private val serwer = Pomoc.serwer()
    private val adres = Pomoc.adres(serwer)
    private val adam = Telefon(adres, "Adam").zarejestruj()

    @After fun koniec() = serwer.stop()

    /**
     * Ola sees Adam but no registration approval entry. After Adam's message an unread count of 1
     * appears, the chat shows that message, and after going back the call button leads to the
     * dialling text.
     */
    @Test fun uzytkownikWidziInnychNieprzeczytaneOtwieraCzatIDzwoni() {
        val ja = Telefon(adres, "Ola").zarejestruj(adam)
        Pomoc.ustawienia(adres, ja)
        shadowOf(Pomoc.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use {
            regula.czekajNaTekst("Adam Testowy")
            regula.onNodeWithContentDescription("Akceptacja rejestracji").assertDoesNotExist()
            adam.zapytanie("czat_wyslij.php", buildJsonObject { put("do_id", ja.id); put("tresc", "Zadzwoń") })
            // czekajNaTekst matches nodes whose text is exactly "1", here the unread count for
            // Adam.
            regula.czekajNaTekst("1")
            regula.onNodeWithText("Adam Testowy").performClick()
            regula.czekajNaTekst("Zadzwoń")
            regula.onNodeWithContentDescription("Wstecz").performClick()
            regula.czekajNaTekst("Adam Testowy")
            regula.onNodeWithContentDescription("Zadzwoń do Adam").performClick()
            regula.czekajNaTekst("Wybieranie…")
        }
    }

    @Test fun administratorWidziOczekujacychIWchodziDoAkceptacji() {
        // Adam registers first and gets id 1, so Pomoc.ustawienia gives him the admin role.
        Pomoc.ustawienia(adres, adam)
        // Ewa is registered without an approver, so she stays pending and the approval entry shows
        // a count of 1.
        Telefon(adres, "Ewa").zarejestruj()
        ActivityScenario.launch(MainActivity::class.java).use {
            regula.czekajNaTekst("1")
            regula.onNodeWithContentDescription("Akceptacja rejestracji").performClick()
            regula.czekajNaTekst("Ewa Testowy")
        }
    }
}
