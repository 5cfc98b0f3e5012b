/*
 * Client side of a JSON-over-HTTP protocol covering account registration and status, user list,
 * chat with photos, admin approval, call signaling and reports, and APK updates. Most methods
 * build a JSON body and go through zadanie, which moves to Dispatchers.IO and hands the path,
 * method, body and this Api to apiZadanie. The results are mapped into data classes through the
 * tekst, liczba and dluga helpers, which turn missing fields into "", 0 and 0L. Three methods
 * (photo upload, photo download, APK download) open HttpURLConnection themselves, send ust.token
 * as X-Token and rethrow every non-ApiBlad failure as ApiBlad.
 */
package pl.elraren.mhphone

import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Kliencka warstwa protokołu. Zapytania idą z nagłówkiem X-Token, odpowiedzi są w JSON. */
class Api(internal val ust: Ustawienia) {

    private val json = Json { ignoreUnknownKeys = true }

    /** Odczytuje odpowiedź serwera i sprowadza do prostego rzutu błąd/sukces. */
    internal fun odczytajOdpowiedz(pol: HttpURLConnection): JsonObject {
        // For a non-2xx code the error stream is read first, so the server's JSON error body can
        // still supply the "blad" message; when it is null the input stream is used instead.
        val kod = pol.responseCode
        val strumien = if (kod in 200..299) pol.inputStream else (pol.errorStream ?: pol.inputStream)
        val tekst = strumien.bufferedReader().readText()
        // Valid JSON that is not an object, such as an array, becomes ApiBlad, while malformed
        // text fails inside parseToJsonElement with the library's SerializationException.
        val odp = json.parseToJsonElement(tekst) as? JsonObject
            ?: throw ApiBlad("Nieprawidłowa odpowiedź serwera")
        // Comparing content as text accepts both boolean true and the string "true"; a missing
        // key, false or "1" all throw. A 2xx reply with ok false therefore throws, while a non-2xx
        // reply with ok true is returned.
        if (odp["ok"]?.jsonPrimitive?.content != "true") {
            // The server's "blad" text wins, otherwise the HTTP code is shown, e.g. "Błąd serwera
            // (HTTP 500)".
            throw ApiBlad(odp["blad"]?.jsonPrimitive?.content ?: "Błąd serwera (HTTP $kod)")
        }
        return odp
    }

    // --- małe pomocniki do pól JSON ---
    private fun JsonObject.tekst(klucz: String): String =
        this[klucz]?.jsonPrimitive?.content ?: ""
    /**
     * "12" gives 12, while "12.5", a missing key or an explicit JSON null all give 0. By contrast,
     * tekst returns the text "null" for an explicit JSON null, because that is the content of
     * JsonNull.
     */
    private fun JsonObject.liczba(klucz: String): Int =
        this[klucz]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
    /**
     * Tries a numeric read first, then parses the text content; a missing or unparseable value
     * gives 0L.
     */
    private fun JsonObject.dluga(klucz: String): Long =
        this[klucz]?.jsonPrimitive?.longOrNull
            ?: this[klucz]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L

    // --- konto ---

    /** Dopisuje do ciała multipart linię zakończoną CRLF. */
    private fun linia(cialo: ByteArrayOutputStream, s: String) {
        // Multipart framing requires CRLF line ends, and the text is written as UTF-8.
        cialo.write((s + "\r\n").toByteArray(Charsets.UTF_8))
    }

    /**
     * Wysyła zapytanie do `api/<sciezka>` na serwerze z ustawień albo pod `adresSerwera`.
     * Zwraca JSON odpowiedzi albo rzuca ApiBlad.
     */
    private suspend fun zadanie(sciezka: String, cialo: JsonObject? = null, metoda: String = "POST", adresSerwera: String? = null): JsonObject =
        withContext(Dispatchers.IO) { apiZadanie(adresSerwera, this@Api, sciezka, metoda, cialo) }

    /** Diagnostyka serwera (GET). */
    suspend fun diag(adresSerwera: String? = null): JsonObject = zadanie("diag.php", metoda = "GET", adresSerwera = adresSerwera)

    suspend fun rejestracja(imie: String, nazwisko: String, telefon: String, email: String): WynikRejestracji {
        val odp = zadanie("rejestracja.php", buildJsonObject {
            put("imie", imie); put("nazwisko", nazwisko); put("telefon", telefon); put("email", email)
            // The device identity from settings and the platform model go with the personal data.
            put("android_id", ust.androidId); put("model", Build.MODEL ?: "")
            // status sends the same literal version, so both must be changed together to stay
            // equal.
            put("wersja_apki", "0.3.0")
        })
        // Missing fields come back as "" or 0, so an empty token means the server sent none.
        return WynikRejestracji(odp.tekst("stan"), odp.tekst("token"), odp.liczba("id"))
    }

    suspend fun status(): StatusKonta {
        val odp = zadanie("status.php", buildJsonObject { put("wersja_apki", "0.3.0") })
        return StatusKonta(
            odp.tekst("stan"), odp.liczba("id"), odp.tekst("imie"), odp.tekst("nazwisko"),
            odp.tekst("rola"), odp["powod_blokady"]?.jsonPrimitive?.content
        )
    }

    suspend fun uzytkownicy(): List<Uzytkownik> {
        val odp = zadanie("uzytkownicy.php", buildJsonObject { })
        // A reply without the list gives an empty result, but an element that is not an object
        // makes jsonObject throw.
        val lista = odp["uzytkownicy"]?.jsonArray ?: return emptyList()
        return lista.map {
            val u = it.jsonObject
            Uzytkownik(
                u.liczba("id"), u.tekst("imie"), u.tekst("nazwisko"), u.tekst("telefon"),
                u.tekst("rola"), u["dostepny"]?.jsonPrimitive?.booleanOrNull ?: false,
                u.tekst("ostatnio_widziany")
            )
        }
    }

    suspend fun czatWyslij(doId: Int, tresc: String): WynikWyslania {
        val odp = zadanie("czat_wyslij.php", buildJsonObject { put("do_id", doId); put("tresc", tresc) })
        return WynikWyslania(odp.dluga("id"), odp.tekst("wyslano"))
    }

    /** Wysyła zdjęcie jako multipart/form-data. */
    suspend fun czatWyslijZdjecie(doId: Int, jpeg: ByteArray): WynikWyslania = withContext(Dispatchers.IO) {
        val serwer = ust.serwer
        // Fails before any URL is built when no server address is set.
        if (serwer.isEmpty()) throw ApiBlad("Nie ustawiono adresu serwera")
        // The boundary comes from the current time, e.g. "----mhphone-1700000000000", and every
        // delimiter below must repeat it exactly.
        val granica = "----mhphone-${System.currentTimeMillis()}"
        val pol = URL("$serwer/api/czat_wyslij.php").openConnection() as HttpURLConnection
        try {
            pol.apply {
                // Connection waits 8 s and reading waits 60 s, which leaves room for the upload
                // and the server's reply.
                requestMethod = "POST"; connectTimeout = 8000; readTimeout = 60000; doOutput = true
                setRequestProperty("X-Token", ust.token)
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$granica")
            }
            // The whole body, photo included, is built in memory before sending: each part has a
            // delimiter, headers, an empty line and content, and the final delimiter ends in "--".
            val cialo = ByteArrayOutputStream()
            linia(cialo, "--$granica")
            linia(cialo, "Content-Disposition: form-data; name=\"do_id\"")
            linia(cialo, ""); linia(cialo, doId.toString())
            linia(cialo, "--$granica")
            linia(cialo, "Content-Disposition: form-data; name=\"zdjecie\"; filename=\"zdjecie.jpg\"")
            linia(cialo, "Content-Type: image/jpeg")
            // The CRLF after the JPEG bytes closes the part before the next delimiter, so it must
            // not be dropped.
            linia(cialo, ""); cialo.write(jpeg); linia(cialo, "")
            linia(cialo, "--$granica--")
            pol.outputStream.use { it.write(cialo.toByteArray()) }
            // Reuses the shared reply handling, so server errors reach the caller with their own
            // message.
            val odp = odczytajOdpowiedz(pol)
            WynikWyslania(odp.dluga("id"), odp.tekst("wyslano"))
        } catch (e: ApiBlad) {
            throw e
        } catch (e: Exception) {
            throw ApiBlad("Nie udało się wysłać zdjęcia")
        } finally { pol.disconnect() }
    }

    suspend fun czatPobierz(odId: Long, czekamNa: List<Long>): PaczkaCzatu {
        val odp = zadanie("czat_pobierz.php", buildJsonObject {
            // The cursor and the czekamNa ids are sent as a number and a JSON array; rozbierzCzat
            // parses the same reply shape, so field changes belong in both places.
            put("od_id", odId)
            put("czekam_na", buildJsonArray { czekamNa.forEach { add(it) } })
        })
        val wiadomosci = (odp["wiadomosci"]?.jsonArray ?: emptyList()).map {
            val w = it.jsonObject
            WiadomoscSerwera(w.dluga("id"), w.liczba("od_id"), w.liczba("do_id"),
                w.tekst("typ"), w["tresc"]?.jsonPrimitive?.contentOrNull, w.tekst("wyslano"))
        }
        val dostarczone = (odp["dostarczone"]?.jsonArray ?: emptyList()).map {
            val d = it.jsonObject
            Potwierdzenie(d.dluga("id"), d.tekst("dostarczono"))
        }
        return PaczkaCzatu(wiadomosci, dostarczone, odp.dluga("znacznik"))
    }

    suspend fun czatDostarczono(ids: List<Long>) {
        // An empty list sends no request at all.
        if (ids.isEmpty()) return
        zadanie("czat_dostarczono.php", buildJsonObject {
            put("ids", buildJsonArray { ids.forEach { add(it) } })
        })
    }

    /** Pobiera zdjęcie z wiadomości czatu. Używa GET - token w nagłówku. */
    suspend fun pobierzZdjecie(idWiadomosci: Long): ByteArray = withContext(Dispatchers.IO) {
        // No method is set, so the connection uses the GET default and the id travels in the query
        // string.
        val pol = (URL("${ust.serwer}/api/zdjecie.php?id=$idWiadomosci")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 60000
            setRequestProperty("X-Token", ust.token)
        }
        try {
            // A non-2xx code throws with that code, and the body is not read for a server message.
            if (pol.responseCode !in 200..299) throw ApiBlad("Zdjęcie niedostępne (HTTP ${pol.responseCode})")
            // The whole photo is read into memory.
            pol.inputStream.use { it.readBytes() }
        } catch (e: ApiBlad) { throw e
        } catch (e: Exception) { throw ApiBlad("Nie udało się pobrać zdjęcia") }
        finally { pol.disconnect() }
    }

    // --- panel administratora ---

    suspend fun adminOczekujacy(): List<Oczekujacy> {
        val odp = zadanie("admin_oczekujacy.php", buildJsonObject { })
        val lista = odp["oczekujacy"]?.jsonArray ?: return emptyList()
        return lista.map {
            val u = it.jsonObject
            Oczekujacy(u.liczba("id"), u.tekst("imie"), u.tekst("nazwisko"), u.tekst("telefon"),
                u.tekst("email"), u.tekst("model"), u.tekst("wersja_apki"), u.tekst("utworzono"))
        }
    }

    /** Pusty `powod` nie jest wysyłany. */
    suspend fun adminDecyzja(id: Int, decyzja: String, powod: String = "") {
        zadanie("admin_decyzja.php", buildJsonObject {
            put("id", id); put("decyzja", decyzja)
            // An empty reason is omitted rather than sent as "".
            if (powod.isNotEmpty()) put("powod", powod)
        })
    }

    // --- sygnalizacja i połączenia (wymiana zbiorcza) ---

    private fun rozbierzCzat(odp: JsonObject): PaczkaCzatu {
        val wiadomosci = (odp["wiadomosci"]?.jsonArray ?: emptyList()).map {
            val w = it.jsonObject
            WiadomoscSerwera(w.dluga("id"), w.liczba("od_id"), w.liczba("do_id"),
                w.tekst("typ"), w["tresc"]?.jsonPrimitive?.contentOrNull, w.tekst("wyslano"))
        }
        val dostarczone = (odp["dostarczone"]?.jsonArray ?: emptyList()).map {
            val d = it.jsonObject
            Potwierdzenie(d.dluga("id"), d.tekst("dostarczono"))
        }
        return PaczkaCzatu(wiadomosci, dostarczone, odp.dluga("znacznik"))
    }

    private fun rozbierzSygnaly(odp: JsonObject): List<Sygnal> {
        // A missing "sygnaly" key gives an empty list; dane uses contentOrNull so null stays null.
        val lista = odp["sygnaly"]?.jsonArray ?: return emptyList()
        return lista.map {
            val s = it.jsonObject
            Sygnal(s.dluga("id"), s.liczba("polaczenie_id"), s.liczba("od_id"),
                s.tekst("typ"), s["dane"]?.jsonPrimitive?.contentOrNull, s.tekst("utworzono"))
        }
    }

    /** Czat i sygnały w jednej wymianie. */
    suspend fun puls(odId: Long, czekamNa: List<Long>): PaczkaPulsu {
        // The body matches czatPobierz, and one reply is parsed twice, once for chat and once for
        // signals.
        val odp = zadanie("puls.php", buildJsonObject {
            put("od_id", odId)
            put("czekam_na", buildJsonArray { czekamNa.forEach { add(it) } })
        })
        return PaczkaPulsu(rozbierzCzat(odp), rozbierzSygnaly(odp))
    }

    suspend fun sygnalPobierz(): List<Sygnal> = rozbierzSygnaly(zadanie("sygnal_pobierz.php", buildJsonObject { }))

    /** Pola `doId` i `polaczenieId` idą tylko gdy są dodatnie. */
    suspend fun sygnalWyslij(typ: String, doId: Int = 0, polaczenieId: Int = 0, dane: String? = null): Int {
        val odp = zadanie("sygnal_wyslij.php", buildJsonObject {
            put("typ", typ)
            // With the defaults only typ is sent, e.g. sygnalWyslij("x", doId = 5) sends typ and
            // do_id.
            if (doId > 0) put("do_id", doId)
            if (polaczenieId > 0) put("polaczenie_id", polaczenieId)
            if (dane != null) put("dane", dane)
        })
        // The connection id from the reply, or 0 when the server sends none.
        return odp.liczba("polaczenie_id")
    }

    suspend fun polaczenieRaport(polaczenieId: Int, sciezka: String? = null,
        sciezkaOpis: String? = null, wynik: String? = null) {
        zadanie("polaczenie_raport.php", buildJsonObject {
            put("polaczenie_id", polaczenieId)
            // Every null argument is left out of the body, so a report can carry any subset of
            // fields.
            if (sciezka != null) put("sciezka", sciezka)
            if (sciezkaOpis != null) put("sciezka_opis", sciezkaOpis)
            if (wynik != null) put("wynik", wynik)
        })
    }

    // --- aktualizacje ---

    suspend fun sprawdzAktualizacje(wersjaKod: Int): JsonObject =
        zadanie("aktualizacja.php", buildJsonObject { put("wersja_kod", wersjaKod) })

    /**
     * Pobiera paczkę APK do pliku `cel`. Postęp raportowany zwrotnie:
     * (pobrano bajtów, całość - całość = -1 gdy serwer nie podał).
     */
    suspend fun pobierzApk(kod: Int, cel: File, naPostep: ((Long, Long) -> Unit)? = null) =
        withContext(Dispatchers.IO) {
            val pol = (URL("${ust.serwer}/api/apk_pobierz.php?kod=$kod")
                .openConnection() as HttpURLConnection).apply {
                // A longer 120 s read timeout than other calls, for a large download.
                connectTimeout = 8000; readTimeout = 120000
                setRequestProperty("X-Token", ust.token)
            }
            try {
                if (pol.responseCode !in 200..299)
                    throw ApiBlad("Serwer odmówił paczki (HTTP ${pol.responseCode})")
                // Equals -1 when the server sends no length, and that value is passed to naPostep
                // unchanged.
                val calosc = pol.contentLengthLong
                var zapisane = 0L
                pol.inputStream.use { we ->
                    cel.outputStream().use { wy ->
                        val bufor = ByteArray(65536)
                        // Copies in 64 KiB chunks until read returns -1, counting bytes written.
                        while (true) {
                            val ile = we.read(bufor)
                            if (ile < 0) break
                            wy.write(bufor, 0, ile)
                            zapisane += ile
                            // The callback runs on the IO thread after each chunk, so a caller
                            // that touches UI must switch threads itself.
                            naPostep?.invoke(zapisane, calosc)
                        }
                    }
                }
            } catch (e: ApiBlad) {
                throw e
            } catch (e: Exception) {
                // A failure partway leaves the bytes written so far in cel, and the cause is
                // replaced by a generic message.
                throw ApiBlad("Nie udało się pobrać aktualizacji")
            } finally { pol.disconnect() }
        }

    suspend fun polaczeniaMoje(limit: Int = 50): List<PolaczenieHist> {
        // The limit, 50 by default, is sent to the server as is.
        val odp = zadanie("polaczenia_moje.php", buildJsonObject { put("limit", limit) })
        val lista = odp["polaczenia"]?.jsonArray ?: return emptyList()
        return lista.map {
            val p = it.jsonObject
            PolaczenieHist(
                p.liczba("id"), p.tekst("kierunek"), p.liczba("rozmowca_id"),
                p.tekst("rozmowca"), p.tekst("start"),
                p["wynik"]?.jsonPrimitive?.contentOrNull,
                p["czas_s"]?.jsonPrimitive?.contentOrNull?.toIntOrNull(),
                p["sciezka"]?.jsonPrimitive?.contentOrNull,
                p["sciezka_opis"]?.jsonPrimitive?.contentOrNull,
            )
        }
    }
}
