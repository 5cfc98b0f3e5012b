/*
 * Drives calls between the app, logged in as Ola, and Adam played over the server's HTTP
 * signalling. It covers outgoing calls and their outcomes, incoming calls that are answered,
 * rejected or met by a second caller, and path detection from WebRTC statistics. Signals fetched
 * from sygnal_pobierz go into the shared odebrane pool, and sygnal takes out the first one of the
 * requested type, so signals fetched early wait for a later request. Outcomes are checked on
 * screen and in Adam's history from polaczenia_moje.
 */
package pl.elraren.mhphone

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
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
import org.webrtc.RTCStats
import pl.elraren.mhphone.Pomoc.czekajNaTekst
import pl.elraren.mhphone.Pomoc.odczekaj

/** Jobs 8 and 9: outgoing and incoming calls with a phone played over HTTP. */
@RunWith(RobolectricTestRunner::class)
class RozmowaTest {
    @get:Rule val regula = createEmptyComposeRule()
    private val serwer = Pomoc.serwer()
    private val adres = Pomoc.adres(serwer)
    private val adam = Telefon(adres, "Adam").zarejestruj()
    private val ja = Telefon(adres, "Ola").zarejestruj(adam)
    /**
     * The pool lasts for one test, so the order of sygnal calls need not match the order in which
     * signals arrive.
     */
    private val odebrane = mutableListOf<JsonObject>()

    /**
     * A minimal audio offer with Opus as payload 111. It is used as the remote description in
     * Adam's INVITE and ACCEPT.
     */
    private val sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n"

    @Before fun przygotuj() {
        Pomoc.ustawienia(adres, ja)
        shadowOf(Pomoc.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After fun koniec() = serwer.stop()

    /** Waits until [t] has received a signal of [typ]; returns it. */
    private fun sygnal(t: Telefon, typ: String): JsonObject {
        Pomoc.czekaj(regula, ms = 60_000, opis = "sygnał $typ") {
            odebrane += t.zapytanie("sygnal_pobierz.php")["sygnaly"]!!.jsonArray.map { it.jsonObject }
            odebrane.any { it["typ"]!!.jsonPrimitive.content == typ }
        }
        // Removing the match means a second request for the same type waits for a new signal.
        return odebrane.first { it["typ"]!!.jsonPrimitive.content == typ }.also { odebrane.remove(it) }
    }

    /**
     * polaczenie and doId are sent even when left at 0, while dane is omitted when null. The `!!`
     * fails the test if the reply has no polaczenie_id.
     */
    private fun wyslij(t: Telefon, typ: String, polaczenie: Int = 0, dane: String? = null, doId: Int = 0) =
        t.zapytanie("sygnal_wyslij.php", buildJsonObject {
            put("typ", typ); put("polaczenie_id", polaczenie); put("do_id", doId); if (dane != null) put("dane", dane)
        })["polaczenie_id"]!!.jsonPrimitive.int

    /**
     * Wraps SDP text as the JSON string {"sdp": ...} that goes in dane.
     */
    private fun pakiet(tekst: String) = buildJsonObject { put("sdp", tekst) }.toString()

    private fun historia() = adam.zapytanie("polaczenia_moje.php")["polaczenia"]!!.jsonArray.map { it.jsonObject }

    private fun zadzwonDoAdama(): Int {
        regula.czekajNaTekst("Adam Testowy")
        regula.onNodeWithContentDescription("Zadzwoń do Adam").performClick()
        regula.czekajNaTekst("Wybieranie…")
        val invite = sygnal(adam, "INVITE")
        // The app's offer must enable DTX through usedtx=1.
        assertTrue(invite["dane"]!!.jsonPrimitive.content.contains("usedtx=1"))
        // Adam may see the INVITE before the held main looper has given the app its reply (the id):
        // answer only once the app knows the call.
        val id = invite["polaczenie_id"]!!.jsonPrimitive.int
        Pomoc.czekaj(regula, opis = "id połączenia") { MaszynaPolaczen.stan.value.polaczenieId == id }
        return id
    }

    @Test fun wychodzacaDzwoniURozmowcyRozmowaITrasaAPotemRozlaczenie() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val id = zadzwonDoAdama()
            // Waits for the app's own CANDIDATE before Adam replies, so the app has already sent
            // its local description.
            sygnal(adam, "CANDIDATE")
            wyslij(adam, "RINGING", id)
            regula.czekajNaTekst("Dzwoni u rozmówcy…")
            // A host candidate for mid 0, sent before ACCEPT.
            wyslij(adam, "CANDIDATE", id, """{"mid":"0","indeks":0,"sdp":"candidate:1 1 udp 2122260223 192.168.7.20 50000 typ host"}""")
            wyslij(adam, "ACCEPT", id, pakiet(sdp))
            regula.czekajNaTekst("RTT (pomiar)", substring = true)
            regula.onNodeWithText("Ścieżka: ustalanie…").assertDoesNotExist()
            regula.czekajNaTekst("0:01")
            regula.onNodeWithContentDescription("Wycisz").performClick()
            // After the click the same control must now carry the content description "Włącz
            // mikrofon".
            regula.onNodeWithContentDescription("Włącz mikrofon").assertExists()
            regula.onNodeWithContentDescription("Głośnik").performClick()
            assertTrue(MaszynaPolaczen.stan.value.glosnik)
            regula.onNodeWithContentDescription("Rozłącz").performClick()
            sygnal(adam, "HANGUP")
            regula.czekajNaTekst("Zakończono")
            regula.czekajNaTekst("Adam Testowy")
            val h = historia().single()
            assertEquals("ROZMOWA", h["wynik"]!!.jsonPrimitive.content)
            assertTrue(h["sciezka"]!!.jsonPrimitive.content.isNotEmpty())
        }
    }

    /**
     * Five outgoing calls in a row: no answer, BUSY, REJECT, an ACCEPT that cannot connect, and
     * one ended by the user. Each result dialog is closed with OK before the next call.
     */
    @Test fun nieodebranaZajetaIOdrzucona() {
        ActivityScenario.launch(MainActivity::class.java).use {
            zadzwonDoAdama()
            // Adam stays silent; the app itself must send CANCEL while the waits keep its clocks
            // advancing, up to 60 s.
            sygnal(adam, "CANCEL")
            regula.czekajNaTekst("Nie odebrano")
            regula.onNodeWithText("OK").performClick()
            wyslij(adam, "BUSY", zadzwonDoAdama())
            regula.czekajNaTekst("Zajęte")
            regula.onNodeWithText("OK").performClick()
            wyslij(adam, "REJECT", zadzwonDoAdama())
            regula.czekajNaTekst("Odrzucono połączenie")
            regula.onNodeWithText("OK").performClick()
            // An SDP of only "v=0" has no media section, so the call must fail on screen and the
            // app must send HANGUP.
            wyslij(adam, "ACCEPT", zadzwonDoAdama(), pakiet("v=0\r\n"))
            regula.czekajNaTekst("Nie udało się połączyć")
            regula.onNodeWithText("OK").performClick()
            sygnal(adam, "HANGUP")
            regula.czekajNaTekst("Adam Testowy")
            // Both clicks run while this thread holds serwer's monitor, so any server code
            // synchronized on the same object waits until both clicks are done.
            synchronized(serwer) {
                regula.onNodeWithContentDescription("Zadzwoń do Adam").performClick()
                regula.onNodeWithContentDescription("Rozłącz").performClick()
            }
            sygnal(adam, "CANCEL")
            // Adam's history lists the five outcomes newest first, the reverse of the order the
            // calls were made.
            assertEquals(listOf("ANULOWANE", "ROZMOWA", "ODRZUCONE", "ZAJETE", "NIEODEBRANE"),
                historia().map { it["wynik"]!!.jsonPrimitive.content })
        }
    }

    /**
     * Ola answers Adam's call. While they talk Ewa's call gets BUSY, and Adam's HANGUP ends the
     * call on screen.
     */
    @Test fun przychodzacaOdebranaDrugaZajetaIRozlaczonaPrzezRozmowce() {
        val ewa = Telefon(adres, "Ewa").zarejestruj(adam)
        ActivityScenario.launch(MainActivity::class.java).use {
            regula.czekajNaTekst("Adam Testowy")
            val id = wyslij(adam, "INVITE", dane = pakiet(sdp), doId = ja.id)
            regula.czekajNaTekst("Połączenie przychodzące")
            sygnal(adam, "RINGING")
            wyslij(adam, "CANDIDATE", id, """{"mid":"0","indeks":0,"sdp":"candidate:1 1 udp 2122260223 192.168.7.20 50000 typ host"}""")
            // odczekaj runs czekaj with a condition that is never true and swallows its timeout,
            // so a second of looper and composition time passes before answering.
            regula.odczekaj(1_000)
            regula.onNodeWithContentDescription("Odbierz").performClick()
            val accept = sygnal(adam, "ACCEPT")
            assertEquals(id, accept["polaczenie_id"]!!.jsonPrimitive.int)
            // The answer must keep the Opus rtpmap from Adam's offer.
            assertTrue(accept["dane"]!!.jsonPrimitive.content.contains("a=rtpmap:111 opus/48000/2"))
            regula.czekajNaTekst("RTT (pomiar)", substring = true)
            regula.onNodeWithText("Ścieżka: ustalanie…").assertDoesNotExist()
            // The path is already stored in Adam's history while the call is still going on.
            assertTrue(historia().single()["sciezka"]!!.jsonPrimitive.content.isNotEmpty())
            wyslij(ewa, "INVITE", dane = pakiet(sdp), doId = ja.id)
            sygnal(ewa, "BUSY")
            wyslij(adam, "HANGUP", id)
            regula.czekajNaTekst("Rozmówca się rozłączył")
        }
    }

    @Test fun przychodzacaOdrzucona() {
        ActivityScenario.launch(MainActivity::class.java).use {
            regula.czekajNaTekst("Adam Testowy")
            wyslij(adam, "INVITE", dane = pakiet(sdp), doId = ja.id)
            regula.czekajNaTekst("Połączenie przychodzące")
            regula.onNodeWithContentDescription("Odrzuć").performClick()
            sygnal(adam, "REJECT")
            assertEquals("ODRZUCONE", historia().single()["wynik"]!!.jsonPrimitive.content)
        }
    }

    /**
     * Builds one statistics entry keyed by its id: "L" becomes a local candidate and any other id
     * a remote one, always on UDP port 5000.
     */
    private fun kandydat(id: String, adres: String, typ: String = "host") =
        id to RTCStats(0.0, if (id == "L") "local-candidate" else "remote-candidate", id,
            mapOf("address" to adres, "port" to 5000, "candidateType" to typ, "protocol" to "udp"))

    /**
     * Sets the phase to ROZMOWA and passes a nominated, succeeded pair L–R to przetworzStatystyki.
     * The state is read after the main looper is idled; 0.042 s of round-trip time must show as
     * rttMs 42.
     */
    private fun sciezka(lokalny: String, zdalny: String, typ: String = "host"): String {
        MaszynaPolaczen.stanWewn.value = StanRozmowy(faza = FazaRozmowy.ROZMOWA)
        MaszynaPolaczen.przetworzStatystyki(mapOf(
            kandydat("L", lokalny), kandydat("R", zdalny, typ),
            "P" to RTCStats(0.0, "candidate-pair", "P", mapOf("localCandidateId" to "L", "remoteCandidateId" to "R",
                "nominated" to true, "state" to "succeeded", "currentRoundTripTime" to 0.042)),
        ))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(42, MaszynaPolaczen.stan.value.rttMs)
        return MaszynaPolaczen.stan.value.sciezka
    }

    @Test fun sciezkaZeStatystyk() {
        Pomoc.wyczyscSingletony()
        // Both host candidates in 192.168.x give LAN.
        assertEquals("LAN", sciezka("192.168.1.5", "192.168.1.9"))
        assertEquals("WAN", sciezka("10.0.1.5", "10.0.2.9"))
        // The same private addresses give IPV4_STUN once the remote candidate is srflx.
        assertEquals("IPV4_STUN", sciezka("192.168.1.5", "192.168.1.9", typ = "srflx"))
        assertEquals("IPV6", sciezka("fd00::5", "2001:db8::9"))
        assertEquals("IPV4_STUN", sciezka("172.15.0.1", "172.15.0.2"))
    }
}
