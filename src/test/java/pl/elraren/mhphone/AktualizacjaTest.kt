package pl.elraren.mhphone

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.elraren.mhphone.Pomoc.czekajNaTekst
import pl.elraren.mhphone.Pomoc.odczekaj

/** Job 14: the app update from the server's update packages. */
@RunWith(RobolectricTestRunner::class)
class AktualizacjaTest {
    @get:Rule val regula = createEmptyComposeRule()

    /** Runs the app against a server whose update folder holds [paczki] (name to size). */
    private fun zPaczkami(vararg paczki: Pair<String, Int>, test: () -> Unit) {
        val katalog = Files.createTempDirectory("aktualizacje").toFile()
        paczki.forEach { (nazwa, rozmiar) -> katalog.resolve(nazwa).writeBytes(ByteArray(rozmiar) { it.toByte() }) }
        val serwer = Pomoc.serwer(katalog)
        try {
            Pomoc.ustawienia(Pomoc.adres(serwer), Telefon(Pomoc.adres(serwer), "Adam").zarejestruj())
            ActivityScenario.launch(MainActivity::class.java).use { test() }
        } finally { serwer.stop() }
    }

    @Test fun nowszaWersjaPobranaTrafiaDoInstalatora() = zPaczkami("0.3.0-5.apk" to 4000, "0.4.0-6.apk" to 5000) {
        regula.czekajNaTekst("Dostępna wersja 0.4.0", substring = true)
        regula.onNodeWithText("Zaktualizuj").performClick()
        val zamiary = mutableListOf<Intent>()
        Pomoc.czekaj(regula, opis = "instalator") {
            generateSequence { shadowOf(Pomoc.app).nextStartedActivity }.toCollection(zamiary).any { it.action == Intent.ACTION_VIEW }
        }
        val zamiar = zamiary.first { it.action == Intent.ACTION_VIEW }
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content", "pl.elraren.mhphone.pliki"),
            listOf(zamiar.action, zamiar.type, zamiar.data!!.scheme, zamiar.data!!.authority))
        assertEquals(5000L, java.io.File(Pomoc.app.cacheDir, "update/MH-Phone-6.apk").length())
    }

    @Test fun uszkodzonaPaczka() = zPaczkami("0.4.1-7.apk" to 500) {
        regula.czekajNaTekst("Zaktualizuj")
        regula.onNodeWithText("Zaktualizuj").performClick()
        regula.czekajNaTekst("Pobrany plik jest uszkodzony")
    }

    @Test fun bezNowszejWersjiNieMaOkna() = zPaczkami("0.3.0-5.apk" to 4000) {
        regula.czekajNaTekst("Kontakty")
        regula.odczekaj(2_000)
        regula.onNodeWithText("Dostępna aktualizacja").assertDoesNotExist()
    }
}
