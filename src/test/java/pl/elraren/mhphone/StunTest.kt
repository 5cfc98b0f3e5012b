/*
 * Tests Stun.zapytaj against a UDP responder on a daemon thread bound to loopback. Each query
 * opens a fresh responder on a free port, asks it with a 1 000 ms limit and closes it. Well-formed
 * answers for IPv4 and IPv6 must decode to address and port. An answer with the wrong transaction
 * id, or with an attribute length that runs past the message, must give null.
 */
package pl.elraren.mhphone

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A STUN responder on loopback, and Stun's parsing of what it answers. */
@RunWith(RobolectricTestRunner::class)
class StunTest {
    companion object {
        /**
         * STUN's fixed magic cookie; it is also the start of the XOR key for the port and the
         * address.
         */
        private val COOKIE = byteArrayOf(0x21, 0x12, 0xA4.toByte(), 0x42)

        /** Answers each Binding Request with XOR-MAPPED-ADDRESS of its sender, or with [odpowiedz]'s bytes. */
        fun responder(port: Int = 0, odpowiedz: ((ByteArray, DatagramPacket) -> ByteArray)? = null): DatagramSocket {
            // Port 0 lets the system pick a free port, which callers read back through localPort.
            val gniazdo = DatagramSocket(port, InetAddress.getLoopbackAddress())
            thread(isDaemon = true) {
                val bufor = ByteArray(512)
                while (!gniazdo.isClosed) {
                    val p = DatagramPacket(bufor, bufor.size)
                    // Closing the socket makes receive throw, which ends the thread.
                    runCatching { gniazdo.receive(p) }.onFailure { return@thread }
                    // Bytes 8 to 19 are the 12-byte transaction id, after the 2-byte type, the
                    // 2-byte length and the 4-byte cookie.
                    val tx = bufor.copyOfRange(8, 20)
                    val dane = odpowiedz?.invoke(tx, p) ?: odpowiedzXor(tx, p.address.address, p.port)
                    gniazdo.send(DatagramPacket(dane, dane.size, p.socketAddress))
                }
            }
            return gniazdo
        }

        fun odpowiedzXor(tx: ByteArray, adres: ByteArray, port: Int, dlugoscAtrybutu: Int? = null): ByteArray {
            val klucz = COOKIE + tx
            // The value is a reserved byte, then family 1 (IPv4) or 2 (IPv6), then the port XOR
            // 0x2112, then the address XOR cookie+tx. For example, port 40001 (0x9C41) becomes
            // 0xBD53. IPv4 uses only the 4 cookie bytes; IPv6 uses all 16 bytes of the key.
            val wartosc = byteArrayOf(0, if (adres.size == 4) 1 else 2, ((port xor 0x2112) shr 8).toByte(), (port xor 0x2112).toByte()) +
                ByteArray(adres.size) { (adres[it].toInt() xor klucz[it].toInt()).toByte() }
            // Attribute type 0x0020 (XOR-MAPPED-ADDRESS). Its length is the real value size (8 or
            // 20) unless dlugoscAtrybutu overrides it; only the low byte is written.
            val atrybut = byteArrayOf(0x00, 0x20, 0, (dlugoscAtrybutu ?: wartosc.size).toByte()) + wartosc
            // 0x0101 is a Binding success response. Its length byte holds the attribute size, at
            // most 24, so a single byte suffices.
            return byteArrayOf(0x01, 0x01, 0, atrybut.size.toByte()) + COOKIE + tx + atrybut
        }
    }

    private fun zapytaj(odpowiedz: (ByteArray, DatagramPacket) -> ByteArray): Stun.Wynik? {
        val gniazdo = responder(odpowiedz = odpowiedz)
        // The socket is closed in finally, so the responder thread ends even when the query
        // throws.
        return try { runBlocking { Stun.zapytaj("127.0.0.1", gniazdo.localPort, 1_000) } } finally { gniazdo.close() }
    }

    @Test fun odczytOdpowiedzi() {
        val v6 = InetAddress.getByName("2001:db8::1").address
        assertEquals(Stun.Wynik("203.0.113.7", 40001), zapytaj { tx, _ -> odpowiedzXor(tx, byteArrayOf(203.toByte(), 0, 113, 7), 40001) })
        // An IPv6 result is expected in Java's uncompressed form, with every group written out.
        assertEquals(Stun.Wynik("2001:db8:0:0:0:0:0:1", 5), zapytaj { tx, _ -> odpowiedzXor(tx, v6, 5) })
        // The answer carries a different transaction id from the request, so it must be rejected.
        assertNull(zapytaj { tx, _ -> odpowiedzXor(tx.reversedArray(), byteArrayOf(1, 2, 3, 4), 1) })
        // A declared length of 40 overruns the 8 bytes actually present.
        assertNull(zapytaj { tx, _ -> odpowiedzXor(tx, byteArrayOf(1, 2, 3, 4), 1, dlugoscAtrybutu = 40) })
    }
}
