/*
 * Drives the server-scanning flow end to end under Robolectric. A helper renders a QR code to a
 * PNG and puts its path in the mhphone.aparat property, and the picture-file camera then feeds
 * that image to the scanner screen. Two loopback servers stand for the old and the new address,
 * and koniec tears both down after every test. One test checks that a signed code switches the
 * server, clears the token, photos and messages, and leads back to a working registration. One
 * checks that an unsigned code changes nothing, and one calls PodpisQr.zweryfikuj directly.
 */
package pl.elraren.mhphone

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.elraren.mhphone.Pomoc.czekajNaTekst
import pl.elraren.mhphone.Pomoc.odczekaj
import pl.elraren.mhphone.baza.Baza
import pl.elraren.mhphone.baza.WiadomoscEncja
import podpis.PodpisujQr

/** Job 4: the server from a signed QR code, through the stand-in camera. */
@RunWith(RobolectricTestRunner::class)
class SkanerTest {
    /**
     * The empty rule attaches to whatever activity ActivityScenario launches, so each test first
     * prepares settings, database and camera picture and only then starts MainActivity.
     */
    @get:Rule val regula = createEmptyComposeRule()
    /**
     * stary is where the phone starts out registered; nowy is the address the scanned code points
     * to.
     */
    private val stary = Pomoc.serwer()
    private val nowy = Pomoc.serwer()

    /**
     * mhphone.aparat is a JVM-wide property, so it is cleared here; left set, the picture-file
     * camera in a later test would keep reading this test's code.
     */
    @After fun koniec() { stary.stop(); nowy.stop(); System.clearProperty("mhphone.aparat") }

    /** A picture of a QR code holding [tekst], for the stand-in camera. */
    private fun pokazAparatowi(tekst: String) {
        // A 360 x 360 matrix in which m[x, y] is true for a dark module, painted black (0) on
        // white (0xFFFFFF).
        val m = QRCodeWriter().encode(tekst, BarcodeFormat.QR_CODE, 360, 360)
        val obraz = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) obraz.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        val plik = File.createTempFile("kod", ".png").apply { deleteOnExit() }
        ImageIO.write(obraz, "png", plik)
        // Set before the activity is launched, so the first frame the scanner sees already holds
        // this code.
        System.setProperty("mhphone.aparat", plik.path)
    }

    @Test fun podpisanyKodZmieniaSerwerCzysciKontoIWracaDoRejestracji() {
        // The phone is registered as "Ola" on the old server, and that result is stored as the
        // settings; the assertions read ust again after the scan.
        val ust = Pomoc.ustawienia(Pomoc.adres(stary), Telefon(Pomoc.adres(stary), "Ola").zarejestruj())
        // A photo stored under id 7, expected to be gone ("7.jpg") once the server changes.
        Zdjecia.zapisz(Pomoc.app, 7L, byteArrayOf(1, 2, 3))
        val (dao, ja) = Baza.otworz(Pomoc.app).czat() to ust.mojeId
        // One stored message for this phone's id gives the scan something to delete; the wait
        // after the scan expects najwyzszeOdebrane(ja) to drop to 0.
        runBlocking { dao.wstaw(listOf(WiadomoscEncja(3, 2, ja, "tekst", "z A", null, "2026-12-01 10:00:00", null, false))) }
        // The camera permission is granted before launch, so the scanner can open the camera
        // without a permission prompt.
        shadowOf(Pomoc.app).grantPermissions(Manifest.permission.CAMERA)
        // The signed code names "Centrala" and the new server's address; the test later expects
        // that name on screen.
        pokazAparatowi(PodpisujQr.podpisz("Centrala", Pomoc.adres(nowy)))
        ActivityScenario.launch(MainActivity::class.java).use {
            regula.onNodeWithContentDescription("Ustawienia").performClick()
            regula.onNodeWithText("Skanuj serwer").performClick()
            regula.czekajNaTekst("ZAREJESTRUJ TELEFON")
            regula.onNodeWithText("Centrala").assertExists()
            // The server must now be the new address, and the token must be empty.
            assertEquals(listOf(Pomoc.adres(nowy), ""), listOf(ust.serwer, ust.token))
            assertEquals(false, Zdjecia.plik(Pomoc.app, "7.jpg").exists())
            // The messages are deleted asynchronously, so the test polls the database instead of
            // asserting once.
            Pomoc.czekaj(regula, opis = "wiadomości serwera A usunięte") { runBlocking { dao.najwyzszeOdebrane(ja) } == 0L }
            // Registering again with all four fields and reaching "Kontakty" shows that the new
            // server accepts this phone.
            listOf("Imię" to "Ola", "Nazwisko" to "Nowak", "Numer telefonu" to "600", "E-mail" to "ola@firma.pl")
                .forEach { (pole, tekst) -> regula.onNodeWithText(pole).performTextInput(tekst) }
            regula.onNodeWithText("ZAREJESTRUJ TELEFON").performClick()
            regula.czekajNaTekst("Kontakty")
        }
    }

    @Test fun niepodpisanyKodNicNieZmienia() {
        val ust = Pomoc.ustawienia(Pomoc.adres(stary))
        shadowOf(Pomoc.app).grantPermissions(Manifest.permission.CAMERA)
        // The same JSON fields as a signed code but with no podpis; the camera offers it frame
        // after frame.
        pokazAparatowi("""{"nazwa":"Obcy","adres":"${Pomoc.adres(nowy)}"}""")
        ActivityScenario.launch(MainActivity::class.java).use {
            regula.onNodeWithText("Skanuj serwer").performClick()
            regula.czekajNaTekst("Skanuj kod QR")
            regula.odczekaj(3_000)
            regula.onNodeWithText("Skanuj kod QR").assertExists()
            // The stored server is unchanged.
            assertEquals(Pomoc.adres(stary), ust.serwer)
        }
    }

    @Test fun podpisQrPrzyjmujeTylkoNiezmienionyPodpisanyKod() {
        val kod = PodpisujQr.podpisz("Centrala", "http://127.0.0.1:8124")
        assertEquals(PodpisQr.Profil("Centrala", "http://127.0.0.1:8124"), PodpisQr.zweryfikuj(kod))
        // Changing one digit of the port in the signed text must break verification.
        assertNull(PodpisQr.zweryfikuj(kod.replace("8124", "8125")))
        // The same fields with no signature are rejected.
        assertNull(PodpisQr.zweryfikuj("""{"nazwa":"Centrala","adres":"http://127.0.0.1:8124"}"""))
        assertNull(PodpisQr.zweryfikuj("http://127.0.0.1:8124"))
        // A signature with an extra leading "!" is rejected, just as a tampered payload is.
        assertNull(PodpisQr.zweryfikuj(kod.replace("\"podpis\":\"", "\"podpis\":\"!")))
    }
}
