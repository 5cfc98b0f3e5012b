package pl.elraren.mhphone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.elraren.mhphone.Pomoc.czekajNaTekst
import pl.elraren.mhphone.baza.Baza

/** Jobs 6 and 7: text and photo chat with a phone played over HTTP. */
@RunWith(RobolectricTestRunner::class)
class CzatTest {
    @get:Rule val regula = createEmptyComposeRule()
    private val serwer = Pomoc.serwer()
    private val adres = Pomoc.adres(serwer)
    private val adam = Telefon(adres, "Adam").zarejestruj()
    private val ja = Telefon(adres, "Ola").zarejestruj(adam)

    @Before fun przygotuj() { Pomoc.ustawienia(adres, ja) }

    @After fun koniec() = serwer.stop()

    private fun otworzCzat() {
        regula.czekajNaTekst("Adam Testowy")
        regula.onNodeWithText("Adam Testowy").performClick()
    }

    private fun odbierzJakoAdam() = adam.zapytanie("puls.php", buildJsonObject { put("od_id", 0) })["wiadomosci"]!!.jsonArray

    @Test fun tekstDochodziDostajeDwaZnacznikiAOdpowiedzJestPrzeczytana() {
        ActivityScenario.launch(MainActivity::class.java).use {
            otworzCzat()
            regula.onNodeWithText("Wiadomość").performTextInput("Dzień dobry")
            regula.onNodeWithContentDescription("Wyślij").performClick()
            regula.czekajNaTekst("✓")
            val wiadomosc = odbierzJakoAdam().single().jsonObject
            assertEquals("Dzień dobry", wiadomosc["tresc"]!!.jsonPrimitive.content)
            adam.zapytanie("czat_dostarczono.php", buildJsonObject {
                put("ids", buildJsonArray { add(wiadomosc["id"]!!.jsonPrimitive.content.toLong()) })
            })
            regula.czekajNaTekst("✓✓")
            adam.zapytanie("czat_wyslij.php", buildJsonObject { put("do_id", ja.id); put("tresc", "Cześć") })
            regula.czekajNaTekst("Cześć")
            Pomoc.czekaj(regula, opis = "przeczytana") {
                kotlinx.coroutines.runBlocking { Baza.otworz(Pomoc.app).czat().niedostarczoneMoje(ja.id).isEmpty() } &&
                    Baza.otworz(Pomoc.app).openHelper.readableDatabase
                        .query("SELECT COUNT(*) FROM wiadomosci WHERE przeczytana = 0").use { c -> c.moveToFirst(); c.getInt(0) == 0 }
            }
        }
    }

    @Test fun pustaWiadomoscNieIdzie() {
        ActivityScenario.launch(MainActivity::class.java).use {
            otworzCzat()
            regula.onNodeWithText("Wiadomość").performTextInput("   ")
            regula.onNodeWithContentDescription("Wyślij").assertIsNotEnabled()
            assertEquals(0, odbierzJakoAdam().size)
        }
    }

    @Test fun zdjecieIdziePionowoDo1600IZdjecieOdebraneSieZapisuje() {
        ActivityScenario.launch(MainActivity::class.java).use { scenariusz ->
            otworzCzat()
            val zdjecie = ZdjeciaTest.jpeg(4000, 3000, ExifInterface.ORIENTATION_ROTATE_90)
            for (plik in listOf(File("${zdjecie.path}.brak"), zdjecie)) {
                regula.onNodeWithContentDescription("Prześlij zdjęcie").performClick()
                scenariusz.onActivity { a ->
                    val cien = shadowOf(a)
                    cien.receiveResult(cien.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(plik)))
                }
                if (!plik.exists()) regula.czekajNaTekst("Nie można odczytać zdjęcia.")
            }
            Pomoc.czekaj(regula, opis = "wysłane zdjęcie") { odbierzJakoAdam().isNotEmpty() }
            val id = odbierzJakoAdam().single().jsonObject["id"]!!.jsonPrimitive.content.toLong()
            assertEquals(1200 to 1600, ZdjeciaTest.wymiary(adam.pobierzZdjecie(id)))
            assertEquals(true, Zdjecia.plik(Pomoc.app, "$id.jpg").isFile)

            val odebrane = adam.wyslijZdjecie(ja.id, ZdjeciaTest.jpeg(640, 480).readBytes())
            Pomoc.czekaj(regula, opis = "odebrane zdjęcie") { Zdjecia.plik(Pomoc.app, "$odebrane.jpg").isFile }
            Pomoc.czekaj(regula, opis = "dwa zdjęcia w czacie") {
                regula.onAllNodesWithContentDescription("Zdjęcie").fetchSemanticsNodes().size == 2
            }
        }
    }
}
