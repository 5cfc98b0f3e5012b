/*
 * Sends one HTTP request to the server's api path, with an optional JSON body, and returns the
 * reply parsed by Api.odczytajOdpowiedz. Inside the try, an ApiBlad from reading the reply passes
 * through unchanged, any other exception becomes the no-connection ApiBlad, and the connection is
 * always closed.
 */
package pl.elraren.mhphone

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.JsonObject

/** Zapytanie do serwera z opcjonalnym ciałem JSON */
suspend fun apiZadanie(adresSerwera: String?, api: Api, sciezka: String, metoda: String, cialo: JsonObject?): JsonObject {
    // An explicit address wins over the saved one, and all trailing slashes are stripped, so
    // "srv//" plus the path gives exactly one slash before "api".
    val serwer = (adresSerwera ?: api.ust.serwer).trim().trimEnd('/')
    if (serwer.isEmpty()) throw ApiBlad("Nie ustawiono adresu serwera")
    val pol = URL("$serwer/api/$sciezka").openConnection() as HttpURLConnection
    try {
        pol.requestMethod = metoda
        pol.connectTimeout = 8000
        pol.readTimeout = 20000
        if (api.ust.token.isNotEmpty()) pol.setRequestProperty("X-Token", api.ust.token)
        if (cialo != null) {
            pol.doOutput = true
            pol.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            pol.outputStream.use { it.write(cialo.toString().toByteArray(Charsets.UTF_8)) }
        }
        return api.odczytajOdpowiedz(pol)
    } catch (e: ApiBlad) {
        throw e
    } catch (e: Exception) {
        throw ApiBlad("Brak \u0142\u0105czno\u015bci z serwerem")
    } finally {
        pol.disconnect()
    }
}
