/*
 * Checks background listening in UslugaCzuwania and the boot start in AutostartOdbiornik under
 * Robolectric, against a server started for each test instance where Adam is registered and
 * approves Ola. Pomoc.ustawienia points the app at Ola's account before each test. The service is
 * created and started only when kontroler is first read, so each test first puts messages, flags
 * or states in place and then touches kontroler. Assertions read notification titles through the
 * shadow NotificationManager and the service's foreground type bits.
 */
package pl.elraren.mhphone

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.test.core.app.ActivityScenario
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 15: background listening and notifications, run as the system runs the service and receiver. */
@RunWith(RobolectricTestRunner::class)
class CzuwanieTest {
    private val serwer = Pomoc.serwer()
    private val adres = Pomoc.adres(serwer)
    private val adam = Telefon(adres, "Adam").zarejestruj()
    private val ja = Telefon(adres, "Ola").zarejestruj(adam)
    /**
     * The lazy delegate defers create() and startCommand(flags 0, startId 1) until first access,
     * so the first pass of the service sees whatever the test prepared before. Because koniec
     * reads it too, a test that never touched it still starts and then destroys the service.
     */
    private val kontroler by lazy { Robolectric.buildService(UslugaCzuwania::class.java).create().startCommand(0, 1) }
    private lateinit var ust: Ustawienia

    /**
     * Runs before any test reads kontroler, so the account and czuwanieInterwal are already stored
     * when the service starts.
     */
    @Before fun przygotuj() { ust = Pomoc.ustawienia(adres, ja); ust.czuwanieInterwal = 3 }

    @After fun koniec() { kontroler.destroy(); serwer.stop() }

    /**
     * Titles come from EXTRA_TITLE of every posted notification. A notification without a title
     * contributes null, which is why naWierzchuBezPulsuWTlePuls uses orEmpty.
     */
    private fun tytuly() = shadowOf(Pomoc.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * Tests only the microphone bit, so other foreground type bits may be set alongside it. Infix
     * `and` binds tighter than `!=`, so the mask is applied before the comparison.
     */
    private fun zMikrofonem() = kontroler.get().foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0

    private fun napisz() = adam.zapytanie("czat_wyslij.php", buildJsonObject { put("do_id", ja.id); put("tresc", "Hej") })

    @Test fun wiadomoscIPolaczenieWTleAPotemWylaczenie() {
        napisz()
        // Reading kontroler starts the service only after Adam's message is already on the server.
        kontroler
        Pomoc.czekaj(opis = "powiadomienie o wiadomości") { "1 nowa wiadomość" in tytuly() }
        adam.zapytanie("sygnal_wyslij.php", buildJsonObject {
            put("typ", "INVITE"); put("do_id", ja.id); put("dane", """{"sdp":"v=0"}""")
        })
        // Both the notification title and the microphone foreground type must hold in the same
        // check.
        Pomoc.czekaj(opis = "powiadomienie o połączeniu") { "Połączenie przychodzące" in tytuly() && zMikrofonem() }
        ActivityScenario.launch(MainActivity::class.java).use {
            Pomoc.czekaj(opis = "schowane wiadomości") { "1 nowa wiadomość" !in tytuly() }
        }
        // Only the setting changes; the service is expected to notice it and call stopSelf, which
        // isStoppedBySelf reports.
        ust.czuwanie = false
        Pomoc.czekaj(opis = "zatrzymanie") { shadowOf(kontroler.get()).isStoppedBySelf }
    }

    @Test fun naWierzchuBezPulsuWTlePuls() {
        napisz(); napisz()
        AppWidocznosc.naWierzchu = true
        kontroler
        // A plain sleep: unlike Pomoc.czekaj it does not idle the main looper or advance any
        // clock.
        Thread.sleep(1_500)
        assertFalse(tytuly().any { it.orEmpty().contains("wiadomo") })
        // Once the app is no longer on top, both pending messages are expected in a single
        // notification titled with the count 2.
        AppWidocznosc.naWierzchu = false
        Pomoc.czekaj(opis = "powiadomienie w tle") { "2 nowych wiadomości" in tytuly() }
    }

    @Test fun odrzuconyTypMikrofonuJestPonawiany() {
        // Makes startForeground throw while the phase is WYBIERANIE. After the throw is cleared,
        // moving to LACZENIE must bring the microphone type, so a rejected attempt must not stop
        // later ones.
        shadowOf(kontroler.get()).setThrowInStartForeground(IllegalStateException("typ odrzucony"))
        MaszynaPolaczen.stanWewn.value = StanRozmowy(faza = FazaRozmowy.WYBIERANIE)
        Thread.sleep(500)
        assertFalse(zMikrofonem())
        shadowOf(kontroler.get()).setThrowInStartForeground(null)
        MaszynaPolaczen.stanWewn.value = StanRozmowy(faza = FazaRozmowy.LACZENIE)
        Pomoc.czekaj(opis = "typ z mikrofonem") { zMikrofonem() }
    }

    /**
     * Three cases: with default settings the service starts, with autostart off nothing starts,
     * and with autostart on but the account cleared nothing starts.
     */
    @Test fun poStarcieTelefonuTylkoZAutostartemITokenem() {
        fun start(): String? {
            AutostartOdbiornik().onReceive(Pomoc.app, Intent(Intent.ACTION_BOOT_COMPLETED))
            // nextStartedService takes the oldest queued start off the shadow's queue, so each
            // call of start() sees only the start its own broadcast caused, or null.
            return shadowOf(Pomoc.app).nextStartedService?.component?.className
        }
        assertEquals(UslugaCzuwania::class.java.name, start())
        ust.autostart = false
        assertEquals(null, start())
        ust.autostart = true; ust.wyczyscKonto()
        assertEquals(null, start())
    }
}
