package pl.elraren.mhphone

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import pl.elraren.mhphone.baza.Baza
import serwer.SerwerZastepczy

/** Test helpers: the server stand-in, a fresh app state and a phone played over HTTP. */
object Pomoc {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun serwer(katalogAktualizacji: java.io.File? = null) = SerwerZastepczy("127.0.0.1", 0, katalogAktualizacji).start()

    fun adres(s: SerwerZastepczy) = "http://127.0.0.1:${s.port}"

    /** Robolectric keeps objects between tests while the app's files are new: reset them. */
    fun wyczyscSingletony() {
        Baza::class.java.getDeclaredField("instancja").apply { isAccessible = true }.set(null, null)
        // A loop left suspended by the last test's looper would look active and never restart.
        for (pole in listOf("kontekst", "petlaSygnalow", "petlaStatystyk"))
            MaszynaPolaczen::class.java.getDeclaredField(pole).apply { isAccessible = true }.set(MaszynaPolaczen, null)
        // Each server of a test numbers its signals from 1.
        (MaszynaPolaczen::class.java.getDeclaredField("widzianeSygnaly").apply { isAccessible = true }.get(MaszynaPolaczen) as HashSet<*>).clear()
        MaszynaPolaczen.stanWewn.value = StanRozmowy()
        AppWidocznosc.naWierzchu = false
    }

    /** Settings of a phone whose active server is [adres] and, given [telefon], whose account it is. */
    fun ustawienia(adres: String?, telefon: Telefon? = null): Ustawienia {
        wyczyscSingletony()
        val ust = Ustawienia(app)
        if (adres != null) ust.ustawSerwerZeSkanu("Serwer testowy", adres)
        if (telefon != null) {
            ust.token = telefon.token; ust.mojeId = telefon.id; ust.stanKonta = "ZATWIERDZONY"
            ust.imie = telefon.imie; ust.rola = if (telefon.id == 1) "admin" else "user"
        }
        return ust
    }

    /**
     * Waits for [warunek], letting the main looper's clock and, given [regula], the composition's
     * clock run, so that delays in the app's loops pass.
     */
    fun czekaj(regula: ComposeTestRule? = null, ms: Long = 20_000, opis: String = "", warunek: () -> Boolean) {
        val koniec = System.currentTimeMillis() + ms
        while (!warunek()) {
            check(System.currentTimeMillis() < koniec) { "Nie doczekano się: $opis" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            regula?.mainClock?.advanceTimeBy(250)
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of real time pass with the clocks running. */
    fun ComposeTestRule.odczekaj(ms: Long) = runCatching { czekaj(this, ms) { false } }

    fun ComposeTestRule.czekajNaTekst(tekst: String, substring: Boolean = false, ms: Long = 20_000) =
        czekaj(this, ms, tekst) { onAllNodesWithText(tekst, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

/** Another phone, played over the server's HTTP API. */
class Telefon(private val adres: String, val imie: String) {
    var token = ""
    var id = 0

    fun zapytanie(nazwa: String, cialo: JsonObject = buildJsonObject { }): JsonObject {
        val pol = URL("$adres/api/$nazwa").openConnection() as HttpURLConnection
        pol.requestMethod = "POST"; pol.doOutput = true
        pol.setRequestProperty("X-Token", token)
        pol.outputStream.use { it.write(cialo.toString().toByteArray()) }
        return Json.parseToJsonElement(pol.inputStream.bufferedReader().readText()) as JsonObject
    }

    /** Sends a photo as the app does (multipart/form-data); returns the message id. */
    fun wyslijZdjecie(doId: Int, jpeg: ByteArray): Long {
        val pol = URL("$adres/api/czat_wyslij.php").openConnection() as HttpURLConnection
        pol.requestMethod = "POST"; pol.doOutput = true
        pol.setRequestProperty("X-Token", token)
        pol.setRequestProperty("Content-Type", "multipart/form-data; boundary=GRANICA")
        pol.outputStream.use {
            it.write("--GRANICA\r\nContent-Disposition: form-data; name=\"do_id\"\r\n\r\n$doId\r\n--GRANICA\r\nContent-Disposition: form-data; name=\"zdjecie\"; filename=\"z.jpg\"\r\n\r\n".toByteArray())
            it.write(jpeg); it.write("\r\n--GRANICA--\r\n".toByteArray())
        }
        return Json.parseToJsonElement(pol.inputStream.bufferedReader().readText()).let { (it as JsonObject)["id"]!!.jsonPrimitive.content.toLong() }
    }

    /** Downloads a chat photo as the app does. */
    fun pobierzZdjecie(id: Long): ByteArray =
        (URL("$adres/api/zdjecie.php?id=$id").openConnection() as HttpURLConnection).run {
            setRequestProperty("X-Token", token); inputStream.readBytes()
        }

    /** Registers this phone and, given an administrator, has it approved. */
    fun zarejestruj(admin: Telefon? = null) = apply {
        val o = zapytanie("rejestracja.php", buildJsonObject {
            put("imie", imie); put("nazwisko", "Testowy"); put("telefon", "600100200"); put("email", "$imie@firma.pl")
        })
        token = o["token"]!!.jsonPrimitive.content; id = o["id"]!!.jsonPrimitive.int
        admin?.zapytanie("admin_decyzja.php", buildJsonObject { put("id", id); put("decyzja", "zatwierdz") })
    }
}
