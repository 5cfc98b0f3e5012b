package pl.elraren.mhphone

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Podpisany kod QR serwera: {"nazwa": ..., "adres": ..., "podpis": base64}.
 * Podpis SHA256withECDSA obejmuje tekst "nazwa\nadres" i jest sprawdzany kluczem publicznym
 * administratora zapisanym w aplikacji.
 */
object PodpisQr {

    data class Profil(val nazwa: String, val adres: String)

    private const val KLUCZ_PUBLICZNY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE2Ay9CmXCUH3XX79sFFHQNi2hSvaH6eIMBMXLwcddxoz9Bf8X07cbBLgDpSsZRm+3PbTTUe78XL6joTCALKMmOQ=="

    /** Zwraca profil z poprawnie podpisanego kodu; null dla kodu bez podpisu, zmienionego lub błędnego. */
    fun zweryfikuj(tekst: String): Profil? = runCatching {
        val obj = Json.parseToJsonElement(tekst).jsonObject
        val nazwa = obj.getValue("nazwa").jsonPrimitive.content
        val adres = obj.getValue("adres").jsonPrimitive.content
        val podpis = Base64.getDecoder().decode(obj.getValue("podpis").jsonPrimitive.content)
        val klucz = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(KLUCZ_PUBLICZNY)))
        val weryfikator = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(klucz)
            update("$nazwa\n$adres".toByteArray(Charsets.UTF_8))
        }
        if (weryfikator.verify(podpis)) Profil(nazwa, adres) else null
    }.getOrNull()
}
