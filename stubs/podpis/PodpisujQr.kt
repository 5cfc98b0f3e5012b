// Stand-in for the administrator's signing tool (outside code): it holds the private key that
// matches PodpisQr's public key and prints the text of a signed server code.
// Usage: PodpisujQr <nazwa> <adres>
package podpis

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PodpisujQr {
    private const val KLUCZ_PRYWATNY =
        "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCDeJgIHFX4/4bxJxv1Gl6dZqQ00sYe0JvmeQmQ7mphv1g=="

    /** Tekst kodu QR: nazwa i adres serwera z podpisem SHA256withECDSA tekstu "nazwa\nadres". */
    fun podpisz(nazwa: String, adres: String): String {
        val klucz = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(KLUCZ_PRYWATNY)))
        val podpis = Signature.getInstance("SHA256withECDSA").run {
            initSign(klucz)
            update("$nazwa\n$adres".toByteArray(Charsets.UTF_8))
            sign()
        }
        return buildJsonObject {
            put("nazwa", nazwa); put("adres", adres); put("podpis", Base64.getEncoder().encodeToString(podpis))
        }.toString()
    }

    @JvmStatic fun main(args: Array<String>) {
        require(args.size == 2) { "użycie: PodpisujQr <nazwa> <adres>" }
        println(podpisz(args[0], args[1]))
    }
}
