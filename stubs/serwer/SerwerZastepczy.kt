// Stand-in for the company server (outside code that can't be had): the api/*.php endpoints that
// Api.kt calls, over plain HTTP, with its state held in memory while it runs.
// Start: SerwerZastepczy <host> <port> [folder of update packages, named <version>-<code>.apk]
package serwer

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class SerwerZastepczy(host: String, port: Int, private val katalogAktualizacji: File? = null) {

    private class Konto(
        val id: Int, val imie: String, val nazwisko: String, val telefon: String, val email: String,
        val model: String, val wersjaApki: String, val utworzono: String, val token: String,
        var stan: String, var rola: String, var powodBlokady: String? = null, var ostatniPulsMs: Long = 0,
    ) { val nazwa get() = "$imie $nazwisko" }

    private class Wiadomosc(
        val id: Long, val odId: Int, val doId: Int, val typ: String, val tresc: String?,
        val zdjecie: ByteArray?, val wyslano: String, var dostarczono: String? = null,
    )

    private class Polaczenie(
        val id: Int, val odId: Int, val doId: Int, val start: String, var wynik: String? = null,
        var odebranoMs: Long = 0, var czasS: Int? = null, var sciezka: String? = null, var sciezkaOpis: String? = null,
    )

    private class SygnalDo(val id: Long, val doId: Int, val polaczenieId: Int, val odId: Int, val typ: String, val dane: String?, val utworzono: String)

    private class Blad(val kod: String) : Exception(kod)

    private val konta = mutableListOf<Konto>()
    private val wiadomosci = mutableListOf<Wiadomosc>()
    private val polaczenia = mutableListOf<Polaczenie>()
    private val sygnaly = mutableListOf<SygnalDo>()
    private var nastepnySygnal = 1L
    private val losowe = SecureRandom()
    private val serwer = HttpServer.create(InetSocketAddress(host, port), 0)

    /** The port it listens on (the one given, or the one the system chose for 0). */
    val port: Int get() = serwer.address.port

    private fun czas(ms: Long) = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun teraz() = czas(System.currentTimeMillis())

    init {
        serwer.createContext("/api/") { wymiana -> wymiana.use { obsluz(it) } }
    }

    fun start() = apply { serwer.start() }
    fun stop() = serwer.stop(0)

    private fun obsluz(w: HttpExchange) {
        val nazwa = w.requestURI.path.removePrefix("/api/")
        val zapytanie = w.requestURI.rawQuery.orEmpty().split("&").mapNotNull {
            it.split("=", limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] }
        }.toMap()
        try {
            synchronized(this) {
                when (nazwa) {
                    "zdjecie.php" -> return zdjecie(w, konto(w), zapytanie["id"]?.toLongOrNull() ?: 0)
                    "apk_pobierz.php" -> return apk(w, zapytanie["kod"]?.toIntOrNull() ?: 0)
                }
                val bajty = w.requestBody.readBytes()
                val typ = w.requestHeaders.getFirst("Content-Type").orEmpty()
                if (nazwa == "czat_wyslij.php" && typ.startsWith("multipart/form-data")) {
                    val czesci = multipart(bajty, typ.substringAfter("boundary="))
                    val doId = czesci["do_id"]?.toString(Charsets.UTF_8)?.trim()?.toIntOrNull() ?: 0
                    return json(w, wyslij(zatwierdzone(w), doId, "zdjecie", null, czesci["zdjecie"] ?: throw Blad("Brak zdjęcia")))
                }
                val cialo = if (bajty.isEmpty()) JsonObject(emptyMap())
                    else Json.parseToJsonElement(bajty.toString(Charsets.UTF_8)).jsonObject
                json(w, wykonaj(nazwa, w, cialo))
            }
        } catch (e: Blad) {
            json(w, buildJsonObject { put("ok", false); put("blad", e.kod) })
        } catch (e: Exception) {
            json(w, buildJsonObject { put("ok", false); put("blad", "Błędne zapytanie") }, 400)
        }
    }

    private fun wykonaj(nazwa: String, w: HttpExchange, c: JsonObject): JsonObject = when (nazwa) {
        "diag.php" -> ok {
            put("serwer", "serwer zastępczy"); put("czas", teraz())
            put("uzytkownikow", konta.size); put("wiadomosci", wiadomosci.size); put("polaczen", polaczenia.size)
        }
        "rejestracja.php" -> rejestracja(c)
        "status.php" -> konto(w).let { k ->
            ok {
                put("stan", k.stan); put("id", k.id); put("imie", k.imie); put("nazwisko", k.nazwisko); put("rola", k.rola)
                if (k.powodBlokady != null) put("powod_blokady", k.powodBlokady)
            }
        }
        "uzytkownicy.php" -> zatwierdzone(w).let { ja ->
            ok {
                put("uzytkownicy", buildJsonArray {
                    konta.filter { it.stan == "ZATWIERDZONY" && it.id != ja.id }.forEach { k ->
                        add(buildJsonObject {
                            put("id", k.id); put("imie", k.imie); put("nazwisko", k.nazwisko); put("telefon", k.telefon)
                            put("rola", k.rola); put("dostepny", System.currentTimeMillis() - k.ostatniPulsMs < 30_000)
                            put("ostatnio_widziany", if (k.ostatniPulsMs == 0L) "" else czas(k.ostatniPulsMs))
                        })
                    }
                })
            }
        }
        "czat_wyslij.php" -> wyslij(zatwierdzone(w), c.int("do_id"), "tekst", c.tekst("tresc"), null)
        "czat_pobierz.php" -> czat(zatwierdzone(w), c)
        "czat_dostarczono.php" -> zatwierdzone(w).let { ja ->
            val ids = c["ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.longOrNull }.orEmpty()
            wiadomosci.filter { it.doId == ja.id && it.id in ids && it.dostarczono == null }.forEach { it.dostarczono = teraz() }
            ok { }
        }
        "puls.php" -> zatwierdzone(w).let { ja ->
            ja.ostatniPulsMs = System.currentTimeMillis()
            JsonObject(czat(ja, c) + sygnalyDla(ja))
        }
        "sygnal_pobierz.php" -> JsonObject(ok { } + sygnalyDla(zatwierdzone(w)))
        "sygnal_wyslij.php" -> sygnal(zatwierdzone(w), c)
        "polaczenie_raport.php" -> zatwierdzone(w).let { ja ->
            val p = polaczenieUczestnika(ja, c.int("polaczenie_id"))
            c.tekst("sciezka")?.let { p.sciezka = it }
            c.tekst("sciezka_opis")?.let { p.sciezkaOpis = it }
            c.tekst("wynik")?.let { p.wynik = it }
            ok { }
        }
        "polaczenia_moje.php" -> zatwierdzone(w).let { ja ->
            val limit = c["limit"]?.jsonPrimitive?.intOrNull ?: 50
            ok {
                put("polaczenia", buildJsonArray {
                    polaczenia.filter { it.odId == ja.id || it.doId == ja.id }.sortedByDescending { it.id }.take(limit).forEach { p ->
                        val drugiId = if (p.odId == ja.id) p.doId else p.odId
                        add(buildJsonObject {
                            put("id", p.id); put("kierunek", if (p.odId == ja.id) "wychodzace" else "przychodzace")
                            put("rozmowca_id", drugiId); put("rozmowca", konta.first { it.id == drugiId }.nazwa)
                            put("start", p.start); put("wynik", p.wynik); put("czas_s", p.czasS)
                            put("sciezka", p.sciezka); put("sciezka_opis", p.sciezkaOpis)
                        })
                    }
                })
            }
        }
        "admin_oczekujacy.php" -> admin(w).let {
            ok {
                put("oczekujacy", buildJsonArray {
                    konta.filter { it.stan == "OCZEKUJE" }.forEach { k ->
                        add(buildJsonObject {
                            put("id", k.id); put("imie", k.imie); put("nazwisko", k.nazwisko); put("telefon", k.telefon)
                            put("email", k.email); put("model", k.model); put("wersja_apki", k.wersjaApki); put("utworzono", k.utworzono)
                        })
                    }
                })
            }
        }
        "admin_decyzja.php" -> admin(w).let {
            val k = konta.firstOrNull { it.id == c.int("id") } ?: throw Blad("Nie ma takiego użytkownika")
            when (c.tekst("decyzja")) {
                "zatwierdz" -> { k.stan = "ZATWIERDZONY"; k.powodBlokady = null }
                "odrzuc" -> { k.stan = "ZABLOKOWANY"; k.powodBlokady = c.tekst("powod") }
                else -> throw Blad("Nieznana decyzja")
            }
            ok { }
        }
        "aktualizacja.php" -> konto(w).let {
            val paczka = paczki().filter { it.second > c.int("wersja_kod") }.maxByOrNull { it.second }
            ok {
                put("jest_nowsza", paczka != null)
                if (paczka != null) {
                    put("wersja_kod", paczka.second); put("wersja_nazwa", paczka.first.name.substringBeforeLast('-'))
                    put("rozmiar", paczka.first.length())
                }
            }
        }
        else -> throw Blad("Nieznane zapytanie")
    }

    private fun ok(blok: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        buildJsonObject { put("ok", true); blok() }

    private fun JsonObject.tekst(k: String) = this[k]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.int(k: String) = this[k]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0

    // ── konta ──

    private fun rejestracja(c: JsonObject): JsonObject {
        val pola = listOf("imie", "nazwisko", "telefon", "email").map { c.tekst(it)?.trim().orEmpty() }
        if (pola.any { it.isEmpty() }) throw Blad("Wypełnij imię, nazwisko, telefon i e-mail")
        val pierwszy = konta.isEmpty()
        val token = ByteArray(16).also { losowe.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val k = Konto(
            konta.size + 1, pola[0], pola[1], pola[2], pola[3], c.tekst("model").orEmpty(), c.tekst("wersja_apki").orEmpty(),
            teraz(), token, if (pierwszy) "ZATWIERDZONY" else "OCZEKUJE", if (pierwszy) "admin" else "user",
        )
        konta.add(k)
        return ok { put("stan", k.stan); put("token", k.token); put("id", k.id) }
    }

    private fun konto(w: HttpExchange): Konto {
        val token = w.requestHeaders.getFirst("X-Token").orEmpty()
        return konta.firstOrNull { token.isNotEmpty() && it.token == token } ?: throw Blad("BRAK_DOSTEPU")
    }

    private fun zatwierdzone(w: HttpExchange): Konto = konto(w).also {
        when (it.stan) {
            "OCZEKUJE" -> throw Blad("NIEZATWIERDZONY")
            "ZABLOKOWANY" -> throw Blad("ZABLOKOWANY")
        }
    }

    private fun admin(w: HttpExchange) = zatwierdzone(w).also { if (it.rola != "admin") throw Blad("BRAK_UPRAWNIEN") }

    // ── czat ──

    private fun wyslij(ja: Konto, doId: Int, typ: String, tresc: String?, zdjecie: ByteArray?): JsonObject {
        if (konta.none { it.id == doId && it.stan == "ZATWIERDZONY" }) throw Blad("Nie ma takiego odbiorcy")
        if (typ == "tekst" && tresc.isNullOrBlank()) throw Blad("Pusta wiadomość")
        val m = Wiadomosc(wiadomosci.size + 1L, ja.id, doId, typ, tresc, zdjecie, teraz())
        wiadomosci.add(m)
        return ok { put("id", m.id); put("wyslano", m.wyslano) }
    }

    /** Messages to me after od_id, and delivery marks of mine that the phone waits for. */
    private fun czat(ja: Konto, c: JsonObject): JsonObject {
        val od = c["od_id"]?.jsonPrimitive?.longOrNull ?: 0
        val czekam = c["czekam_na"]?.jsonArray?.mapNotNull { it.jsonPrimitive.longOrNull }.orEmpty()
        val nowe = wiadomosci.filter { it.doId == ja.id && it.id > od }
        return ok {
            put("wiadomosci", buildJsonArray {
                nowe.forEach { m ->
                    add(buildJsonObject {
                        put("id", m.id); put("od_id", m.odId); put("do_id", m.doId); put("typ", m.typ)
                        put("tresc", m.tresc); put("wyslano", m.wyslano)
                    })
                }
            })
            put("dostarczone", buildJsonArray {
                wiadomosci.filter { it.odId == ja.id && it.id in czekam && it.dostarczono != null }.forEach { m ->
                    add(buildJsonObject { put("id", m.id); put("dostarczono", m.dostarczono) })
                }
            })
            put("znacznik", maxOf(od, nowe.maxOfOrNull { it.id } ?: 0))
        }
    }

    private fun zdjecie(w: HttpExchange, ja: Konto, id: Long) {
        val m = wiadomosci.firstOrNull { it.id == id && it.zdjecie != null && (it.odId == ja.id || it.doId == ja.id) }
        if (m == null) return surowe(w, 404, "text/plain", "brak".toByteArray())
        surowe(w, 200, "image/jpeg", m.zdjecie!!)
    }

    // ── sygnalizacja ──

    private fun sygnalyDla(ja: Konto): JsonObject {
        val moje = sygnaly.filter { it.doId == ja.id }
        sygnaly.removeAll(moje)
        return buildJsonObject {
            put("sygnaly", buildJsonArray {
                moje.forEach { s ->
                    add(buildJsonObject {
                        put("id", s.id); put("polaczenie_id", s.polaczenieId); put("od_id", s.odId)
                        put("typ", s.typ); put("dane", s.dane); put("utworzono", s.utworzono)
                    })
                }
            })
        }
    }

    private fun polaczenieUczestnika(ja: Konto, id: Int) =
        polaczenia.firstOrNull { it.id == id && (it.odId == ja.id || it.doId == ja.id) } ?: throw Blad("Nie ma takiego połączenia")

    private fun sygnal(ja: Konto, c: JsonObject): JsonObject {
        val typ = c.tekst("typ").orEmpty()
        val dane = c.tekst("dane")
        val p = if (typ == "INVITE") {
            val doId = c.int("do_id")
            if (konta.none { it.id == doId && it.stan == "ZATWIERDZONY" }) throw Blad("Nie ma takiego odbiorcy")
            Polaczenie(polaczenia.size + 1, ja.id, doId, teraz()).also { polaczenia.add(it) }
        } else polaczenieUczestnika(ja, c.int("polaczenie_id"))
        // The first signal that settles a call gives its result; HANGUP after talking gives the duration.
        when (typ) {
            "ACCEPT" -> if (p.wynik == null) { p.wynik = "ROZMOWA"; p.odebranoMs = System.currentTimeMillis() }
            "REJECT" -> if (p.wynik == null) p.wynik = "ODRZUCONE"
            "BUSY" -> if (p.wynik == null) p.wynik = "ZAJETE"
            "CANCEL" -> if (p.wynik == null) p.wynik = if (dane.orEmpty().contains("TIMEOUT")) "NIEODEBRANE" else "ANULOWANE"
            "HANGUP" -> if (p.wynik == null) p.wynik = "ANULOWANE"
                else if (p.wynik == "ROZMOWA" && p.czasS == null) p.czasS = ((System.currentTimeMillis() - p.odebranoMs) / 1000).toInt()
            "INVITE", "RINGING", "CANDIDATE" -> {}
            else -> throw Blad("Nieznany sygnał")
        }
        val drugi = if (p.odId == ja.id) p.doId else p.odId
        sygnaly.add(SygnalDo(nastepnySygnal++, drugi, p.id, ja.id, typ, dane, teraz()))
        return ok { put("polaczenie_id", p.id) }
    }

    // ── aktualizacje ──

    private fun paczki(): List<Pair<File, Int>> = katalogAktualizacji?.listFiles().orEmpty().mapNotNull { f ->
        Regex(".+-(\\d+)\\.apk").matchEntire(f.name)?.let { f to it.groupValues[1].toInt() }
    }

    private fun apk(w: HttpExchange, kod: Int) {
        val plik = paczki().firstOrNull { it.second == kod }?.first
            ?: return surowe(w, 404, "text/plain", "brak".toByteArray())
        surowe(w, 200, "application/vnd.android.package-archive", plik.readBytes())
    }

    // ── HTTP ──

    private fun json(w: HttpExchange, odp: JsonObject, kod: Int = 200) =
        surowe(w, kod, "application/json; charset=utf-8", odp.toString().toByteArray(Charsets.UTF_8))

    private fun surowe(w: HttpExchange, kod: Int, typ: String, bajty: ByteArray) {
        w.responseHeaders.set("Content-Type", typ)
        w.sendResponseHeaders(kod, bajty.size.toLong())
        w.responseBody.write(bajty)
    }

    /** Parts of a multipart/form-data body by their field name. */
    private fun multipart(cialo: ByteArray, granica: String): Map<String, ByteArray> {
        val tekst = String(cialo, Charsets.ISO_8859_1)
        return tekst.split("--$granica").mapNotNull { czesc ->
            val naglowki = czesc.substringBefore("\r\n\r\n", "")
            val nazwa = Regex("name=\"([^\"]+)\"").find(naglowki)?.groupValues?.get(1) ?: return@mapNotNull null
            nazwa to czesc.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            require(args.size >= 2) { "użycie: SerwerZastepczy <host> <port> [katalog aktualizacji]" }
            val s = SerwerZastepczy(args[0], args[1].toInt(), args.getOrNull(2)?.let(::File)).start()
            println("Serwer zastępczy: http://${args[0]}:${s.port}")
        }
    }
}

