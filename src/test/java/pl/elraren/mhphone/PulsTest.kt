package pl.elraren.mhphone

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.elraren.mhphone.baza.Baza
import pl.elraren.mhphone.baza.WiadomoscEncja

/** The pulse's rules: where it starts, the chat marker, read marks and delivery marks. */
@RunWith(RobolectricTestRunner::class)
class PulsTest {
    private val serwer = Pomoc.serwer()
    private val adres = Pomoc.adres(serwer)
    private val adam = Telefon(adres, "Adam").zarejestruj()
    private val ja = Telefon(adres, "Ola").zarejestruj(adam)

    @After fun koniec() = serwer.stop()

    private fun odAdama(tresc: String) = adam.zapytanie("czat_wyslij.php", buildJsonObject { put("do_id", ja.id); put("tresc", tresc) })

    @Test fun znacznikPrzeczytaneIDostarczenie() = runBlocking {
        val ust = Pomoc.ustawienia(adres, ja)
        val api = Api(ust)
        val dao = Baza.otworz(Pomoc.app).czat()
        odAdama("raz"); odAdama("dwa")
        assertEquals(2, wykonajPuls(Pomoc.app, ust, api, dao, 0))
        assertEquals(2L, ust.znacznikCzatu)
        // A lagging marker does not fetch stored messages again, and moves forward only.
        ust.znacznikCzatu = 1
        assertEquals(0, wykonajPuls(Pomoc.app, ust, api, dao, 0))
        assertEquals(2L, ust.znacznikCzatu)
        // Messages of the open chat come in read and are not counted.
        odAdama("trzy")
        assertEquals(0, wykonajPuls(Pomoc.app, ust, api, dao, adam.id))
        assertEquals(listOf(2), dao.nieprzeczytane(ja.id).first().map { it.ile })
        // My message is delivered once the other phone confirms it, and only the first time counts.
        val moja = api.czatWyslij(adam.id, "cztery")
        dao.wstaw(listOf(WiadomoscEncja(moja.id, ja.id, adam.id, "tekst", "cztery", null, moja.wyslano, null, true)))
        wykonajPuls(Pomoc.app, ust, api, dao, 0)
        assertEquals(listOf(moja.id), dao.niedostarczoneMoje(ja.id))
        adam.zapytanie("czat_dostarczono.php", buildJsonObject { put("ids", buildJsonArray { add(moja.id) }) })
        wykonajPuls(Pomoc.app, ust, api, dao, 0)
        assertEquals(emptyList<Long>(), dao.niedostarczoneMoje(ja.id))
    }
}
