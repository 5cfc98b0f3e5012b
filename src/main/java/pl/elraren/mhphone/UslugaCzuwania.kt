package pl.elraren.mhphone

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.elraren.mhphone.baza.Baza

/**
 * Pierwszoplanowa usługa czuwania.
 *
 * Dwie współbieżne pętle:
 *  - puls: okresowo wywołuje [wykonajPuls] i pokazuje powiadomienie o nowych
 *    wiadomościach (gdy aplikacja nie jest na wierzchu);
 *  - fazy: obserwuje maszynę rozmów i podnosi typ serwisu (w tym mikrofon) na
 *    czas połączenia, po czym wraca do zwykłego nasłuchu.
 */
class UslugaCzuwania : Service() {

    /** Zakres usługi; anulowany w onDestroy zatrzymuje oba zadania naraz. */
    private var zakres: CoroutineScope? = null
    /**
     * True only while the microphone type is believed active; reset when the system rejects it.
     */
    private var typMikrofonu = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Powiadomienia.zalozKanaly(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ust = Ustawienia(this)

        // Od razu pierwszy plan zwykłym typem; typ z mikrofonem włącza
        // dopiero faza rozmowy (poniżej).
        pierwszyPlan(false)

        // Start pętli następuje tylko raz (onStartCommand bywa wołane wielokrotnie).
        if (zakres == null) {
            // SupervisorJob keeps one loop failing from cancelling the other; cancelling the scope
            // stops both.
            val nowyZakres = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            zakres = nowyZakres
            val api = Api(ust)
            val dao = Baza.otworz(this).czat()

            MaszynaPolaczen.przygotuj(this, ust, api)

            // Pętla pulsu: sieć + (opcjonalne) powiadomienie o nowych wiadomościach.
            nowyZakres.launch {
                while (true) {
                    // Read every cycle so settings changes apply at the next pulse; 1 becomes 3000
                    // ms, 120 becomes 60000 ms.
                    val interwal = ust.czuwanieInterwal.coerceIn(3, 60) * 1000L
                    if (!ust.czuwanie) {
                        // Czuwanie wyłączone w ustawieniach — usługa sama się zatrzymuje.
                        stopSelf()
                        return@launch
                    }
                    val maTokenIZatwierdzone =
                        ust.token.isNotEmpty() && ust.stanKonta == "ZATWIERDZONY"
                    // While the app is on top no pulse runs and no notification appears; the loop
                    // keeps ticking.
                    if (!AppWidocznosc.naWierzchu && maTokenIZatwierdzone) {
                        try {
                            val nowych =
                                wykonajPuls(this@UslugaCzuwania, ust, api, dao, 0)
                            if (nowych > 0) {
                                val tytul =
                                    if (nowych == 1) "1 nowa wiadomość"
                                    else "$nowych nowych wiadomości"
                                Powiadomienia.pokazWiadomosci(this@UslugaCzuwania, tytul)
                            }
                        } catch (e: Throwable) {
                            // Błąd jednego pulsu nie przerywa pętli; kolejny puls
                            // spróbuje ponownie.
                        }
                    }
                    // Suspension point where onDestroy's cancel ends the loop.
                    delay(interwal)
                }
            }

            // Pętla fazy: podnosi typ serwisu na czas rozmowy.
            nowyZakres.launch {
                // Never completes on its own; ends only when the scope is cancelled.
                MaszynaPolaczen.stan.collect { s ->
                    when (s.faza) {
                        FazaRozmowy.DZWONI -> {
                            if (!AppWidocznosc.naWierzchu) {
                                Powiadomienia.pokazPolaczenie(
                                    this@UslugaCzuwania,
                                    s.rozmowca
                                )
                            }
                            // Raised while ringing so the microphone type is already held when the
                            // call is answered.
                            pierwszyPlan(true)
                        }

                        FazaRozmowy.WYBIERANIE,
                        FazaRozmowy.LACZENIE,
                        FazaRozmowy.ROZMOWA -> {
                            pierwszyPlan(true)
                        }

                        else -> {
                            // Any other phase hides the call notification and drops back to plain
                            // data sync.
                            Powiadomienia.schowajPolaczenie(this@UslugaCzuwania)
                            pierwszyPlan(false)
                        }
                    }
                }
            }
        }
        // After a system restart the intent is null; it is never read here.
        return START_STICKY
    }

    /**
     * Ustawia powiadomienie pierwszego planu i typ usługi.
     * - zMikrofonem = true: typ dataSync|microphone (podnoszony na czas połączenia).
     * - zMikrofonem = false: typ dataSync (nasłuch w tle, bez dostępu do mikrofonu).
     *
     * Gdy system odrzuci typ z mikrofonem, usługa próbuje zostać na pierwszym
     * planie samym typem dataSync.
     */
    private fun pierwszyPlan(zMikrofonem: Boolean) {
        // Only a repeated microphone request is skipped; false always calls startForeground again,
        // which each onStartCommand relies on.
        if (typMikrofonu == zMikrofonem && zMikrofonem) return
        typMikrofonu = zMikrofonem
        val ust = Ustawienia(this)
        val typ =
            if (zMikrofonem) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            }
        try {
            // Id 1 in both branches, so the same notification is replaced, not duplicated.
            startForeground(
                1,
                Powiadomienia.czuwanie(
                    this,
                    "nasłuch połączeń i wiadomości co ${ust.czuwanieInterwal} s"
                ),
                typ
            )
        } catch (e: Exception) {
            if (zMikrofonem) {
                // Cleared so the next call phase tries the microphone type again.
                typMikrofonu = false
                // Spadek na zwykły nasłuch bez mikrofonu.
                runCatching {
                    startForeground(
                        1,
                        Powiadomienia.czuwanie(this, "nasłuch aktywny"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        zakres?.cancel()
        zakres = null
        super.onDestroy()
    }

    companion object {
        /** Uruchamia czuwanie, jeśli jest włączone i jest token. */
        fun uruchom(context: Context) {
            val ust = Ustawienia(context)
            // Account approval is checked only later, inside the pulse loop.
            if (!ust.czuwanie || ust.token.isEmpty()) return
            ContextCompat.startForegroundService(
                context,
                Intent(context, UslugaCzuwania::class.java)
            )
        }

        fun zatrzymaj(context: Context) {
            context.stopService(Intent(context, UslugaCzuwania::class.java))
        }
    }
}
