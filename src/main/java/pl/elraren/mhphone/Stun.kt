package pl.elraren.mhphone

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wykrywanie adresu publicznego przez STUN — minimalny klient
 * RFC 5389 Binding Request, surowe bajty na czystym java.net. Serwer STUN
 * odpowiada adresem widzianym z zewnątrz po translacji NAT.
 */
object Stun {

    data class Wynik(val adres: String, val port: Int)

    // Stała magiczna RFC 5389 (0x2112A442).
    private val MAGIC = byteArrayOf(0x21, 0x12.toByte(), 0xA4.toByte(), 0x42)

    /**
     * Pyta podany serwer STUN o publiczny adres. Zwraca null przy timeout/błędzie.
     *
     * @param serwer nazwa/IP serwera STUN
     * @param port   port serwera (domyślnie 19302)
     * @param limitMs timeout odpowiedzi
     */
    suspend fun zapytaj(
        serwer: String,
        port: Int = 19302,
        limitMs: Int = 3_000,
    ): Wynik? = withContext(Dispatchers.IO) {
        try {
            DatagramSocket().use { gniazdo ->
                gniazdo.soTimeout = limitMs
                // A random 12-byte transaction id is sent. The response must echo it, and its
                // bytes also unmask IPv6 addresses.
                val transakcja = Random.nextBytes(12)
                val zapytanie = ByteArray(20)
                // typ Binding Request = 0x0001, długość 0, magic cookie, id transakcji
                zapytanie[0] = 0x00; zapytanie[1] = 0x01
                zapytanie[2] = 0x00; zapytanie[3] = 0x00
                MAGIC.copyInto(zapytanie, 4)
                transakcja.copyInto(zapytanie, 8)

                val cel = InetSocketAddress(InetAddress.getByName(serwer), port)
                gniazdo.send(DatagramPacket(zapytanie, zapytanie.size, cel))

                val bufor = ByteArray(1024)
                val pakiet = DatagramPacket(bufor, bufor.size)
                gniazdo.receive(pakiet)
                odczytajAdres(bufor, pakiet.length, transakcja)
            }
        } catch (_: Exception) {
            // A timeout, an unresolvable host, a send failure or any other exception all map to
            // null.
            null
        }
    }

    private fun odczytajAdres(dane: ByteArray, dlugosc: Int, transakcja: ByteArray): Wynik? {
        if (dlugosc < 20) return null
        if (dane[0] != 0x01.toByte() || dane[1] != 0x01.toByte()) return null // nie Binding Response
        // sprawdź id transakcji
        for (i in 0 until 12) if (dane[8 + i] != transakcja[i]) return null

        var off = 20
        while (off + 4 <= dlugosc) {
            val typ = ((dane[off].toInt() and 0xFF) shl 8) or (dane[off + 1].toInt() and 0xFF)
            val len = ((dane[off + 2].toInt() and 0xFF) shl 8) or (dane[off + 3].toInt() and 0xFF)
            val wart = off + 4
            // An attribute claiming more bytes than were received rejects the whole response.
            if (wart + len > dlugosc) return null
            if (typ == 0x0020 || typ == 0x0001) { // XOR-MAPPED-ADDRESS lub (dla starych) MAPPED-ADDRESS
                // A too short address attribute is skipped with padding rather than failing. For
                // example, len 5 moves off to wart + 8.
                if (len < 8) { off = wart + (len + 3) / 4 * 4; continue }
                val doXor = (typ == 0x0020)
                val rodzina = dane[wart + 1].toInt() and 0xFF // 0x01=IPv4, 0x02=IPv6
                val portOdp = ((dane[wart + 2].toInt() and 0xFF) shl 8) or (dane[wart + 3].toInt() and 0xFF)
                // The port is masked with the upper 16 bits of the magic cookie.
                val port = if (doXor) portOdp xor 0x2112 else portOdp
                val ileBajtow = if (rodzina == 0x02) 16 else 4
                if (len < 4 + ileBajtow) return null
                val adr = ByteArray(ileBajtow)
                for (i in 0 until ileBajtow) {
                    var b = dane[wart + 4 + i]
                    if (doXor) {
                        // Address byte i is XORed with cookie byte i for i < 4, then with
                        // transaction byte i - 4. Only IPv6 reaches the transaction bytes.
                        val klucz = if (i < 4) MAGIC[i] else transakcja[i - 4]
                        b = (b.toInt() xor klucz.toInt()).toByte()
                    }
                    adr[i] = b
                }
                // The first usable address attribute wins, even a plain MAPPED-ADDRESS placed
                // before an XOR one.
                return Wynik(InetAddress.getByAddress(adr).hostAddress ?: "?", port)
            }
            // wyrównanie wartości do 4 bajtów
            off = wart + (len + 3) / 4 * 4
        }
        return null
    }
}
