/*
 * Hosts the single activity and the Compose root, which routes between screens through one
 * saveable Ekran value. MainActivity flags window visibility in AppWidocznosc on start and stop.
 * Aplikacja builds Ustawienia, Api and the chat DAO once and picks a start screen from the stored
 * token and account state. It then asks for permissions and runs one-off startup checks. Sonda
 * polls while the account is approved and the window is visible, and it reports account error
 * codes to problemKonta, which moves the user to waiting or registration. A call in progress from
 * MaszynaPolaczen is drawn instead of every other screen.
 */
package pl.elraren.mhphone

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.elraren.mhphone.baza.Baza
import pl.elraren.mhphone.baza.CzatDao
import pl.elraren.mhphone.baza.UzytkownikEncja

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Powiadomienia.zalozKanaly(this)
        setContent { MotywMhPhone { Aplikacja() } }
    }

    // Gdy okno wchodzi na wierzch, powiadomienia o wiadomościach są chowane.
    override fun onStart() {
        super.onStart()
        // Sonda's loop reads this flag on each tick, so the window coming to the front resumes
        // polling without restarting the loop.
        AppWidocznosc.naWierzchu = true
        Powiadomienia.schowajWiadomosci(this)
    }

    override fun onStop() {
        // Cleared before super.onStop(), so Sonda's next 4-second tick does no work while the
        // window is off screen.
        AppWidocznosc.naWierzchu = false
        super.onStop()
    }
}

@Composable
fun Aplikacja() {
    val kontekst = LocalContext.current.applicationContext
    // Ustawienia, Api i DAO tworzone są raz na całą kompozycję.
    val ust = remember { Ustawienia(kontekst) }
    // przygotuj runs only when this Api is first created, not on every recomposition.
    val api = remember { Api(ust).also { MaszynaPolaczen.przygotuj(kontekst, ust, it) } }
    val dao = remember { Baza.otworz(kontekst).czat() }
    val zakres = rememberCoroutineScope()

    // Ekran startowy zależy od zapisanego stanu konta; rememberSaveable przetrwa obrót.
    val ekran = rememberSaveable { mutableStateOf(
        when {
            // An empty token means there is no account yet. Any state other than ZATWIERDZONY,
            // such as OCZEKUJE or ZABLOKOWANY set by problemKonta, opens the waiting screen.
            ust.token.isEmpty() -> Ekran.REJESTRACJA
            ust.stanKonta == "ZATWIERDZONY" -> Ekran.KONTAKTY
            else -> Ekran.OCZEKIWANIE
        }
    ) }
    // rozmowca uses plain remember, so after a rotation the saved CZAT screen can come back with
    // no partner; the check below then falls back to KONTAKTY.
    val rozmowca = remember { mutableStateOf<UzytkownikEncja?>(null) }
    val komunikatRejestracji = remember { mutableStateOf<String?>(null) }
    val oczekujacy = remember { mutableIntStateOf(0) }
    val aktualizacja = remember { mutableStateOf<InfoAktualizacji?>(null) }
    // Stan rozmowy z maszyny połączeń; gdy rozmowa trwa, jej ekran przykrywa resztę.
    val stanRozmowy = MaszynaPolaczen.stan.collectAsState()

    // Gdyby rozmówcy zabrakło, cofamy do listy kontaktów.
    if (ekran.value == Ekran.CZAT && rozmowca.value == null) ekran.value = Ekran.KONTAKTY

    // Prosimy o zgodę na powiadomienia i uruchamiamy usługę czuwania.
    val prosbaPowiadomien = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems skip the
        // request. The watch service starts whatever the answer, because the result callback is
        // empty.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(kontekst, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            prosbaPowiadomien.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        UslugaCzuwania.uruchom(kontekst)
    }

    // Połączenie wymaga mikrofonu; po udzieleniu zgody dzwonimy do oczekującego celu.
    val czekaNaMikrofon = remember { mutableStateOf<UzytkownikEncja?>(null) }
    // The waiting target is cleared before the result is checked, so a denial drops the pending
    // call and a later grant never dials a stale person.
    val prosbaMikrofonu = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { przyznane ->
        val cel = czekaNaMikrofon.value; czekaNaMikrofon.value = null
        if (przyznane && cel != null) {
            MaszynaPolaczen.zadzwon(cel.id, "${cel.imie} ${cel.nazwisko}")
        }
    }

    // Dials at once if the microphone is already granted; otherwise it parks the person in
    // czekaNaMikrofon so the permission callback can finish the call.
    fun zadzwonDo(u: UzytkownikEncja) {
        if (ContextCompat.checkSelfPermission(kontekst, android.Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            MaszynaPolaczen.zadzwon(u.id, "${u.imie} ${u.nazwisko}")
        } else {
            czekaNaMikrofon.value = u
            prosbaMikrofonu.launch(android.Manifest.permission.RECORD_AUDIO)
        }
    }

    // Skaner kodu QR: po odczycie wracamy tam, skąd go włączono, a przy zmianie serwera do rejestracji.
    val ekranPoSkanie = remember { mutableStateOf(Ekran.REJESTRACJA) }
    val prosbaAparatu = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { przyznane ->
        if (przyznane) ekran.value = Ekran.SKANER
    }
    fun skanujSerwer() {
        // The current screen is stored first, so both the camera grant callback and the scanner's
        // back action know where to return.
        ekranPoSkanie.value = ekran.value
        if (ContextCompat.checkSelfPermission(kontekst, android.Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) ekran.value = Ekran.SKANER
        else prosbaAparatu.launch(android.Manifest.permission.CAMERA)
    }
    // With an unchanged server, the user returns to the screen that opened the scanner. A stored
    // SKANER maps to REJESTRACJA so the scanner never reopens itself, and after a rotation
    // ekranPoSkanie falls back to its REJESTRACJA default.
    fun przyjmijSerwer(profil: PodpisQr.Profil) {
        val zmiana = ust.ustawSerwerZeSkanu(profil.nazwa, profil.adres)
        // When the scanned server differs, the account, photos, stored messages and registration
        // message are wiped and registration starts again.
        if (zmiana) {
            ust.wyczyscKonto(); Zdjecia.wyczysc(kontekst); komunikatRejestracji.value = null
            // Messages are cleared in a coroutine, while the screen switches at once without
            // waiting for it.
            zakres.launch { dao.wyczyscWiadomosci() }
            ekran.value = Ekran.REJESTRACJA
        } else ekran.value = if (ekranPoSkanie.value == Ekran.SKANER) Ekran.REJESTRACJA
                             else ekranPoSkanie.value
    }

    // Jednorazowe ciche sprawdzenie stanu konta po uruchomieniu.
    LaunchedEffect(Unit) {
        if (ust.token.isEmpty()) return@LaunchedEffect
        try {
            // Stores state, role and own id so that sondaWlaczona and the admin count use fresh
            // values. Only the KONTAKTY and OCZEKIWANIE pair is corrected; any other open screen
            // stays.
            val s = api.status()
            ust.stanKonta = s.stan; ust.rola = s.rola; ust.mojeId = s.id
            if (s.stan == "ZATWIERDZONY" && ekran.value == Ekran.OCZEKIWANIE)
                ekran.value = Ekran.KONTAKTY
            if (s.stan != "ZATWIERDZONY" && ekran.value == Ekran.KONTAKTY)
                ekran.value = Ekran.OCZEKIWANIE
        } catch (e: ApiBlad) {
            // Only BRAK_DOSTEPU is acted on here. A lost connection or any other code leaves the
            // screen as it is.
            if (e.message == "BRAK_DOSTEPU") problemKonta(ust, ekran, komunikatRejestracji, "BRAK_DOSTEPU")
        }
    }

    // Jedno cichutkie sprawdzenie wersji po uruchomieniu.
    LaunchedEffect(Unit) {
        if (ust.token.isEmpty()) return@LaunchedEffect
        val info = sprawdzAktualizacje(api)
        // When jest is false the dialog state stays null, so no dialog is drawn.
        if (info.jest) aktualizacja.value = info
    }

    // Sonda działa tylko dla zatwierdzonego konta, poza ekranami rejestracji i oczekiwania.
    val sondaWlaczona = ust.token.isNotEmpty() && ust.stanKonta == "ZATWIERDZONY" &&
            ekran.value != Ekran.REJESTRACJA && ekran.value != Ekran.OCZEKIWANIE

    // aktywnyCzat yields the open partner's id, or 0 when no chat is shown: partner 17 gives 17 on
    // CZAT and 0 on KONTAKTY.
    Sonda(ust, api, dao, kontekst, sondaWlaczona,
        aktywnyCzat = { if (ekran.value == Ekran.CZAT) rozmowca.value?.id ?: 0 else 0 },
        naProblemKonta = { problemKonta(ust, ekran, komunikatRejestracji, it) },
        naOczekujacy = { oczekujacy.intValue = it })

    // Ekran rozmowy zasłania wszystko.
    if (stanRozmowy.value.faza != FazaRozmowy.SPOKOJ) {
        // W trakcie rozmowy przycisk wstecz nic nie robi.
        BackHandler(true) { }
        RozmowaEkran(stanRozmowy.value)
        // Returning here skips the back handlers, the update dialog and the screen switch. Sonda
        // and the effects above stay in the composition and keep running during the call.
        return
    }

    // Wstecz z ekranów pobocznych wraca do kontaktów.
    val wymagaKlawiszaWstecz = ekran.value == Ekran.CZAT || ekran.value == Ekran.DIAGNOSTYKA ||
            ekran.value == Ekran.USTAWIENIA || ekran.value == Ekran.ADMIN || ekran.value == Ekran.HISTORIA
    // The two enabled conditions never overlap, so at most one handler is active. On KONTAKTY,
    // REJESTRACJA and OCZEKIWANIE neither is enabled, which leaves the system's default back
    // behaviour.
    BackHandler(enabled = wymagaKlawiszaWstecz) { ekran.value = Ekran.KONTAKTY }
    BackHandler(enabled = ekran.value == Ekran.SKANER) {
        ekran.value = if (ekranPoSkanie.value == Ekran.SKANER) Ekran.REJESTRACJA else ekranPoSkanie.value
    }

    // The dialog is drawn over whichever screen follows. Its dismissal clears the info, so it is
    // not shown again during this composition.
    aktualizacja.value?.let { info ->
        AktualizacjaDialog(info, api) { aktualizacja.value = null }
    }

    when (ekran.value) {
        // Registration may be approved at once, which goes straight to KONTAKTY; any other state
        // goes to OCZEKIWANIE. The watch service is started again after registering.
        Ekran.REJESTRACJA -> RejestracjaEkran(ust, api, komunikatRejestracji.value,
            naZarejestrowano = { stan ->
                komunikatRejestracji.value = null
                UslugaCzuwania.uruchom(kontekst)
                ekran.value = if (stan == "ZATWIERDZONY") Ekran.KONTAKTY else Ekran.OCZEKIWANIE
            },
            naSkanujSerwer = { skanujSerwer() })
        Ekran.SKANER -> SkanerEkran(
            naProfil = { przyjmijSerwer(it) },
            naWstecz = { ekran.value = if (ekranPoSkanie.value == Ekran.SKANER) Ekran.REJESTRACJA else ekranPoSkanie.value })
        Ekran.OCZEKIWANIE -> OczekiwanieEkran(ust, api,
            naZatwierdzono = { UslugaCzuwania.uruchom(kontekst); ekran.value = Ekran.KONTAKTY },
            naZmienDane = { ekran.value = Ekran.REJESTRACJA })
        // doZatwierdzenia stays 0 for non-admins, because Sonda reports the pending count only
        // when rola is admin.
        Ekran.KONTAKTY -> KontaktyEkran(ust, dao,
            naCzat = { rozmowca.value = it; ekran.value = Ekran.CZAT },
            naDzwon = { zadzwonDo(it) },
            naHistoria = { ekran.value = Ekran.HISTORIA },
            naDiagnostyka = { ekran.value = Ekran.DIAGNOSTYKA },
            naUstawienia = { ekran.value = Ekran.USTAWIENIA },
            naAdmin = { ekran.value = Ekran.ADMIN },
            doZatwierdzenia = oczekujacy.intValue)
        // A null partner was already redirected to KONTAKTY above, so the let mainly gives the
        // callbacks a non-null ci.
        Ekran.CZAT -> rozmowca.value?.let { ci ->
            CzatEkran(ust, api, dao, ci,
                naWstecz = { ekran.value = Ekran.KONTAKTY },
                naDzwon = { zadzwonDo(ci) })
        }
        Ekran.HISTORIA -> HistoriaEkran(api, naWstecz = { ekran.value = Ekran.KONTAKTY })
        Ekran.DIAGNOSTYKA -> DiagnostykaEkran(ust, api, naWstecz = { ekran.value = Ekran.KONTAKTY })
        Ekran.USTAWIENIA -> UstawieniaEkran(ust, api,
            naWstecz = { ekran.value = Ekran.KONTAKTY },
            naSkanuj = { skanujSerwer() })
        Ekran.ADMIN -> AdminEkran(api,
            naWstecz = { ekran.value = Ekran.KONTAKTY },
            naZmiana = { })
    }
}

// Wspólne reagowanie na kody błędów konta.
private fun problemKonta(ust: Ustawienia, ekran: MutableState<Ekran>,
                         komunikat: MutableState<String?>, kod: String) {
    // Codes other than these three are ignored. NIEZATWIERDZONY and ZABLOKOWANY keep the token and
    // change only the stored state and the screen. BRAK_DOSTEPU erases the account and passes the
    // code to the registration screen as its message.
    when (kod) {
        "NIEZATWIERDZONY" -> { ust.stanKonta = "OCZEKUJE"; ekran.value = Ekran.OCZEKIWANIE }
        "ZABLOKOWANY" -> { ust.stanKonta = "ZABLOKOWANY"; ekran.value = Ekran.OCZEKIWANIE }
        "BRAK_DOSTEPU" -> {
            // Brak dostępu: czyścimy konto i wracamy do rejestracji.
            ust.wyczyscKonto(); komunikat.value = "BRAK_DOSTEPU"; ekran.value = Ekran.REJESTRACJA
        }
    }
}

// Cykliczna sonda co 4 s: puls, a co ósmy obieg lista kontaktów i oczekujący u administratora.
// Puls wykonuje się tylko, gdy aplikacja jest na wierzchu.
@Composable
fun Sonda(
    ust: Ustawienia, api: Api, dao: CzatDao, kontekst: Context,
    wlaczona: Boolean, aktywnyCzat: () -> Int,
    naProblemKonta: (String) -> Unit, naOczekujacy: (Int) -> Unit
) {
    // Zawsze najnowsze wywołania zwrotne, bez restartu pętli.
    val aktualnyCzat by rememberUpdatedState(aktywnyCzat)
    val problem by rememberUpdatedState(naProblemKonta)
    val oczekujacy by rememberUpdatedState(naOczekujacy)

    // Keyed on wlaczona: turning it off cancels the running loop, and turning it on starts a fresh
    // one with obieg at 0, so the first pass always refreshes contacts.
    LaunchedEffect(wlaczona) {
        if (!wlaczona) return@LaunchedEffect
        var obieg = 0
        while (true) {
            // While hidden, the loop keeps ticking but does no work and obieg does not advance, so
            // counting resumes where it stopped.
            if (AppWidocznosc.naWierzchu) try {
                wykonajPuls(kontekst, ust, api, dao, aktualnyCzat())
                // With 4 s delays, passes 0, 8, 16 and so on refresh contacts about every 32 s of
                // visible time.
                if (obieg % 8 == 0) {
                    // Each user from the server is mapped field by field into a UzytkownikEncja
                    // before being handed to the DAO.
                    dao.podmienUzytkownikow(api.uzytkownicy().map {
                        UzytkownikEncja(it.id, it.imie, it.nazwisko, it.telefon, it.rola, it.dostepny, it.ostatnioWidziany)
                    })
                    if (ust.rola == "admin")
                        oczekujacy(api.adminOczekujacy().size)
                }
                // obieg advances only after a pass succeeds. An ApiBlad skips it, so a failed
                // contact refresh on a multiple of 8 is retried on the next tick.
                obieg++
            } catch (e: ApiBlad) {
                // Account codes go to naProblemKonta. Any other ApiBlad, such as a lost
                // connection, is dropped, and the loop just tries again.
                when (e.message) {
                    "NIEZATWIERDZONY", "ZABLOKOWANY", "BRAK_DOSTEPU" ->
                        problem(e.message ?: "")
                }
            }
            delay(4_000)
        }
    }
}
