/*
 * Runs one voice call at a time for the whole process. stanWewn holds the call phase, which the UI
 * reads through stan; a WebRTC peer connection carries the audio; and signals travel through Api.
 * User actions check and change the phase at once, then launch coroutines on zakres (main
 * dispatcher) that build the connection, create and apply SDP, and send INVITE, ACCEPT, REJECT,
 * CANCEL or HANGUP. A polling loop fetches signals every second, and obsluzSygnal acts on them by
 * type, mostly only when their polaczenieId matches the current call. Remote ICE candidates wait
 * in a queue until the remote description is set, and zakonczLokalnie tears a call down and shows
 * ZAKONCZONA for three seconds; przygotuj must run first.
 */
package pl.elraren.mhphone

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Trzewia: stan rozmowy w pamięci procesu + silnik WebRTC + pętla sygnalizacji.
 *
 * Sygnały (SDP oferty/odpowiedzi, kandydaci ICE) wymieniane są przez [Api].
 */
object MaszynaPolaczen {

    // ── Zależności ustawiane w przygotuj ────────────────────────────────────
    private var kontekst: Context? = null
    private var ust: Ustawienia? = null
    /**
     * Nullable so the object can exist before przygotuj; each use goes through api!! inside a
     * runCatching or try block, so a call made too early fails quietly instead of crashing.
     */
    internal var api: Api? = null

    // ── Stan rozmowy ────────────────────────────────────────────────────────
    internal val stanWewn = MutableStateFlow(StanRozmowy())
    /**
     * Read-only view of stanWewn; writes here replace the whole StanRozmowy value, so collectors
     * see each change as one new state.
     */
    val stan: StateFlow<StanRozmowy> = stanWewn

    // ── Silnik WebRTC ───────────────────────────────────────────────────────
    private var fabryka: PeerConnectionFactory? = null
    private var adm: JavaAudioDeviceModule? = null
    /**
     * Set by zbudujPolaczenie and nulled by zakonczLokalnie; petlaStatystykPetla stops when it
     * reads null, and uses through pc? do nothing after teardown.
     */
    internal var pc: PeerConnection? = null
    private var zrodloAudio: AudioSource? = null
    private var sciezkaAudio: AudioTrack? = null
    /**
     * Set by ustawZdalny once the remote SDP is applied; until then dodajKandydata queues remote
     * candidates. Reset by zbudujPolaczenie and zakonczLokalnie.
     */
    private var zdalnyOpisUstawiony = false

    // Kandydaci ICE, którzy przyszli przed ustawieniem zdalnego opisu.
    private val kandydaciDoDodania = ArrayDeque<IceCandidate>()

    // ── Pętle ───────────────────────────────────────────────────────────────
    internal val zakres = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Held so uruchomPetleSygnalow does not start a second polling loop while one is active.
     */
    private var petlaSygnalow: Job? = null
    private var petlaStatystyk: Job? = null
    /**
     * The 30-second no-answer timeout of the current call; cancelled on ACCEPT and in
     * zakonczLokalnie.
     */
    internal var straznikCzasu: Job? = null
    /**
     * Ids of signals already handled, so a signal delivered again by a later poll is ignored;
     * emptied when a call ends.
     */
    private val widzianeSygnaly = HashSet<Long>()

    // ── Dzwonek / dźwięk (VoIP) ─────────────────────────────────────────────
    private var dzwonek: MediaPlayer? = null
    private var wibrator: Vibrator? = null
    /**
     * Kept so trybRozmowy(false) abandons the same request that trybRozmowy(true) made.
     */
    private var fokus: AudioFocusRequest? = null

    /**
     * Tolerates extra fields in the JSON payloads read by wyjmijSdp and wyjmijKandydata.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Only new local candidates and connection-state changes are acted on, each by launching onto
     * zakres so the work runs on the main dispatcher with the rest of the state handling.
     */
    private val obserwator = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            zakres.launch {
                // Candidates found before the server has assigned a call id (polaczenieId still 0)
                // wait for it, so the send uses the ids current at send time; a call that ends
                // first sends none.
                val biezacy = stanWewn.first {
                    // first returns at once if the current state already has an id; otherwise it
                    // suspends until one matches.
                    it.polaczenieId != 0 || it.faza == FazaRozmowy.ZAKONCZONA || it.faza == FazaRozmowy.SPOKOJ
                }
                // The call ended before an id was assigned, so the candidate has no call to go to.
                if (biezacy.polaczenieId == 0) return@launch
                // A failed send is dropped; the candidate is not retried.
                runCatching {
                    api!!.sygnalWyslij(
                        "CANDIDATE", biezacy.rozmowcaId, biezacy.polaczenieId,
                        buildJsonObject {
                            // These keys are the ones wyjmijKandydata reads on the receiving side:
                            // mid, indeks and sdp.
                            put("mid", c.sdpMid)
                            put("indeks", c.sdpMLineIndex)
                            put("sdp", c.sdp)
                        }.toString(),
                    )
                }
            }
        }

        override fun onConnectionChange(nowy: PeerConnection.PeerConnectionState) {
            zakres.launch { zmianaStanuPolaczenia(nowy) }
        }

        // The remaining callbacks are required by the interface and do nothing here.
        override fun onSignalingChange(p0: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(p0: Boolean) {}
        override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>) {}
        override fun onAddStream(p0: MediaStream) {}
        override fun onRemoveStream(p0: MediaStream) {}
        override fun onDataChannel(p0: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(p0: RtpReceiver, p1: Array<out MediaStream>) {}
    }

    fun przygotuj(context: Context, ustawienia: Ustawienia, klient: Api) {
        // Only the first call takes effect; later calls with other settings or clients are
        // ignored.
        if (kontekst != null) return
        // The application context is kept, so this process-wide object holds no shorter-lived
        // context such as an Activity.
        kontekst = context.applicationContext
        ust = ustawienia
        api = klient
    }

    // ─────────────────────────── Fabryka WebRTC ───────────────────────────────

    internal fun zapewnijFabryke() {
        // The factory and its audio module are created once and reused for each later call.
        if (fabryka != null) return
        // Without przygotuj there is no context and no factory; zbudujPolaczenie then fails at
        // fabryka!!, which the try blocks in zadzwonKorutyna and odbierzKorutyna turn into "Nie
        // udało się połączyć".
        val ctx = kontekst ?: return

        // WebRTC's global initialisation has to precede building any factory.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx)
                .createInitializationOptions()
        )

        // Włączamy sprzętowe AEC i NS.
        adm = JavaAudioDeviceModule.builder(ctx)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()

        // Each peer connection made from this factory uses the audio module above, with hardware
        // echo cancellation and noise suppression.
        fabryka = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm!!)
            .createPeerConnectionFactory()
    }

    // ───────────────────────── Akcje użytkownika ──────────────────────────────

    /** Dzwonimy do [doId]. */
    fun zadzwon(doId: Int, nazwa: String) {
        // Dialling from any phase other than SPOKOJ is ignored.
        if (stanWewn.value.faza != FazaRozmowy.SPOKOJ) return
        // The phase changes before any network work, so a second tap hits the guard above; no
        // polaczenieId is set here.
        stanWewn.value = StanRozmowy(
            faza = FazaRozmowy.WYBIERANIE,
            rozmowcaId = doId, rozmowca = nazwa, przychodzace = false,
        )
        zakres.launch { pl.elraren.mhphone.zadzwon(doId) }
    }

    /** Odbieramy połączenie z fazy DZWONI. */
    fun odbierz() {
        val s = stanWewn.value
        if (s.faza != FazaRozmowy.DZWONI) return
        // LACZENIE first, so a repeated tap returns at the guard and the no-answer timeout's
        // DZWONI branch no longer applies.
        stanWewn.value = s.copy(faza = FazaRozmowy.LACZENIE)
        cichoDzwonek()
        // s is the state captured before the change, carrying the caller's id and polaczenieId.
        zakres.launch { odbierzPolaczenie(s) }
    }

    /** Odrzucamy z fazy DZWONI bez przechodzenia do rozmowy. */
    fun odrzuc() {
        val s = stanWewn.value
        if (s.faza != FazaRozmowy.DZWONI) return
        // s is captured before zakonczLokalnie replaces the state, so REJECT still carries the ids
        // it is about to drop.
        zakres.launch { odrzucKorutyna(s) }
        zakonczLokalnie("Odrzucono")
    }

    /** Kończymy połączenie w dowolnej fazie. */
    fun rozlacz() {
        // Captured before zakonczLokalnie resets the state, so rozlaczKorutyna still knows the
        // phase and polaczenieId and can pick CANCEL or HANGUP.
        val s = stanWewn.value
        zakres.launch { rozlaczKorutyna(s) }
        // The local teardown does not wait for the signal to be sent.
        zakonczLokalnie("Zakończono")
    }

    fun przelaczMikrofon() {
        // nowy is the new muted flag; the track is enabled exactly when not muted, and with no
        // track yet only the flag changes.
        val nowy = !stanWewn.value.wyciszony
        sciezkaAudio?.setEnabled(!nowy)
        stanWewn.value = stanWewn.value.copy(wyciszony = nowy)
    }

    fun przelaczGlosnik() {
        // Without przygotuj there is no context and the toggle does nothing.
        val ctx = kontekst ?: return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val nowy = !stanWewn.value.glosnik
        am.isSpeakerphoneOn = nowy
        stanWewn.value = stanWewn.value.copy(glosnik = nowy)
    }

    /** Zamyka ekran końcowy rozmowy. */
    fun zamknijEkranKonca() {
        // Only the end screen is cleared, so the delayed call from zakonczLokalnieKorutyna leaves
        // a newer call untouched.
        if (stanWewn.value.faza == FazaRozmowy.ZAKONCZONA) {
            stanWewn.value = StanRozmowy()
        }
    }

    // ─────────────────────── Obsługa sygnałów (z pętli) ───────────────────────

    /** Przyjmujemy paczkę sygnałów z pętli. */
    fun przyjmijSygnaly(sygnaly: List<Sygnal>) {
        if (sygnaly.isEmpty()) return
        // Signals of one batch are handled in order inside one coroutine.
        zakres.launch { przyjmijSygnalyKorutyna(sygnaly) }
    }

    internal suspend fun obsluzSygnal(sygnal: Sygnal) {
        // add returns false for an id already seen, so a repeated delivery has no effect.
        if (!widzianeSygnaly.add(sygnal.id)) return
        // Snapshot taken before any suspension; the branches compare the signal against it.
        val biezacy = stanWewn.value

        when (sygnal.typ) {
            // Ktoś do nas dzwoni. Przyjmujemy tylko w fazie SPOKOJ; inaczej odpowiadamy BUSY.
            "INVITE" -> {
                if (biezacy.faza != FazaRozmowy.SPOKOJ) {
                    // A repeated INVITE for the call in progress gets no BUSY, any other does:
                    // while ringing on call 42, an INVITE for 43 is answered BUSY 43 and one for
                    // 42 is ignored.
                    if (sygnal.polaczenieId != biezacy.polaczenieId) {
                        runCatching { api!!.sygnalWyslij("BUSY", polaczenieId = sygnal.polaczenieId) }
                    }
                    return
                }
                // An INVITE without a readable SDP offer is ignored and leaves the phase
                // unchanged.
                val sdp = wyjmijSdp(sygnal.dane) ?: return
                // Kept until the user answers, when odbierzKorutyna applies it as the remote
                // offer.
                ostatniaOfertaSdp = sdp
                // Suspends while the user list is fetched.
                val kto = nazwaUzytkownika(sygnal.odId)
                stanWewn.value = StanRozmowy(
                    faza = FazaRozmowy.DZWONI,
                    rozmowcaId = sygnal.odId, rozmowca = kto,
                    polaczenieId = sygnal.polaczenieId, przychodzace = true,
                )
                // A failed send does not stop the local ringing.
                runCatching { api!!.sygnalWyslij("RINGING", polaczenieId = sygnal.polaczenieId) }
                grajDzwonek()
                // The incoming side polls from here, so it hears CANCEL and CANDIDATE signals
                // while still ringing.
                uruchomPetleSygnalow()
                // Starts the 30-second timeout; its DZWONI branch ends the call as missed.
                straznikCzasu = zakres.launch { pilnujCzasu() }
            }

            // Rozmówca przerywa zanim zdążyliśmy odpowiedzieć
            "CANCEL" -> if (sygnal.polaczenieId == biezacy.polaczenieId) {
                // Matching the call id alone ends the call in whatever phase it is in.
                zakonczLokalnie("Rozmówca przerwał")
            }

            // Rozmówca odrzucił nasze połączenie
            "REJECT" -> if (sygnal.polaczenieId == biezacy.polaczenieId) {
                zakonczLokalnie("Odrzucono połączenie")
            }

            // Rozmówca odebrał nasze połączenie
            "ACCEPT" -> {
                // Only the dialling side acts on ACCEPT, and only for its own call; a late or
                // stray one is ignored.
                if (biezacy.faza == FazaRozmowy.WYBIERANIE &&
                    sygnal.polaczenieId == biezacy.polaczenieId
                ) {
                    // The call is answered, so the no-answer timeout must not fire.
                    straznikCzasu?.cancel()
                    stanWewn.value = biezacy.copy(faza = FazaRozmowy.LACZENIE)
                    val sdp = wyjmijSdp(sygnal.dane) ?: return
                    // A refused answer ends the call, as a failed answer does on the callee's side.
                    try {
                        // Applying the answer also drains any remote candidates queued so far.
                        ustawZdalny(SessionDescription(SessionDescription.Type.ANSWER, sdp))
                    } catch (e: Exception) {
                        // The callee hears HANGUP before the local teardown.
                        runCatching { api!!.sygnalWyslij("HANGUP", polaczenieId = biezacy.polaczenieId) }
                        zakonczLokalnie("Nie udało się połączyć")
                    }
                }
            }

            // U rozmówcy dzwoni
            "RINGING" -> if (biezacy.faza == FazaRozmowy.WYBIERANIE &&
                sygnal.polaczenieId == biezacy.polaczenieId
            ) {
                // Only a flag for the UI; the phase stays WYBIERANIE.
                stanWewn.value = biezacy.copy(zdalnieDzwoni = true)
            }

            // Rozmówca jest zajęty
            "BUSY" -> if (sygnal.polaczenieId == biezacy.polaczenieId) {
                zakonczLokalnie("Zajęte")
            }

            // Rozmówca się rozłączył
            "HANGUP" -> if (sygnal.polaczenieId == biezacy.polaczenieId) {
                zakonczLokalnie("Rozmówca się rozłączył")
            }

            // Kandydat ICE od rozmówcy
            "CANDIDATE" -> if (sygnal.polaczenieId == biezacy.polaczenieId) {
                // Unparsable candidate payloads are dropped; valid ones are added or queued by
                // dodajKandydata.
                wyjmijKandydata(sygnal.dane)?.let { dodajKandydata(it) }
            }
        }
    }

    private suspend fun nazwaUzytkownika(id: Int): String =
        runCatching {
            // Fetches the whole user list and takes the first entry with this id as "imie
            // nazwisko"; any failure or no match gives "Użytkownik <id>".
            api!!.uzytkownicy().firstOrNull { it.id == id }?.let { "${it.imie} ${it.nazwisko}" }
        }.getOrNull() ?: "Użytkownik $id"

    // ─────────────────────────── Budowa połączenia ─────────────────────────────

    internal fun zbudujPolaczenie() {
        // Reset stanu przed nowym połączeniem.
        zdalnyOpisUstawiony = false
        // The path report flag starts false for each new connection.
        raportSciezkiWyslany = false
        // The candidate queue stays: the callee's holds those that came while ringing.

        val serwery = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
        )

        // Only the two public STUN servers are configured and no relay, so the peers must reach
        // each other directly or through STUN-discovered addresses.
        val konfig = PeerConnection.RTCConfiguration(serwery).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Ciągłe zbieranie kandydatów.
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        // A null from the factory becomes an IllegalStateException, caught by the calling
        // coroutine's try.
        pc = fabryka!!.createPeerConnection(konfig, obserwator)
            ?: error("Nie udało się utworzyć połączenia")

        // Lokalny tor audio z mikrofonu.
        val constraints = MediaConstraints().apply {
            // These constraints ask for echo cancellation and noise suppression on the audio
            // source as well as on the audio module.
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        }
        zrodloAudio = fabryka!!.createAudioSource(constraints)
        // Kept in sciezkaAudio so przelaczMikrofon can enable or disable it.
        sciezkaAudio = fabryka!!.createAudioTrack("mh_glos", zrodloAudio)
        // Only audio is sent: one track in one stream.
        pc!!.addTrack(sciezkaAudio!!, listOf("mh_strumien"))

        // Audio switches to call mode as soon as the connection exists, before any SDP exchange.
        trybRozmowy(true)
    }

    /** Tworzy SDP offer/answer, ustawia je jako lokalne i zwraca. */
    internal suspend fun stworzOpis(oferta: Boolean): SessionDescription {
        // Throws if called before zbudujPolaczenie or after teardown.
        val local = pc ?: error("Brak połączenia")
        // Both offers and answers ask to receive audio and not video.
        val mc = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        }
        // Turns the callback into a suspension: success resumes with the SDP, failure throws
        // IllegalStateException with WebRTC's message.
        val surowy = suspendCancellableCoroutine<SessionDescription> { cont ->
            val obs = object : SdpObserver {
                override fun onCreateSuccess(opis: SessionDescription) {
                    cont.resume(opis)
                }

                override fun onCreateFailure(blad: String?) {
                    cont.resumeWithException(IllegalStateException(blad))
                }

                override fun onSetSuccess() {}
                override fun onSetFailure(blad: String?) {}
            }
            if (oferta) local.createOffer(obs, mc) else local.createAnswer(obs, mc)
        }
        // Opus parameters are added before the local set; oszczedny counts as false when no
        // settings were given.
        val sdp = dopieszczOpus(surowy.description, ust?.oszczedny == true)
        val dopieszczony = SessionDescription(surowy.type, sdp)
        // The modified description is the one set locally, so what is sent matches what the
        // connection uses; a failed set throws.
        suspendCancellableCoroutine<Unit> { cont ->
            local.setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(opis: SessionDescription) {}
                override fun onCreateFailure(blad: String?) {}

                override fun onSetSuccess() {
                    cont.resume(Unit)
                }

                override fun onSetFailure(blad: String?) {
                    cont.resumeWithException(IllegalStateException(blad))
                }
            }, dopieszczony)
        }
        return dopieszczony
    }

    /** Przyjmij zdalny SDP (oferta lub odpowiedź) i opróżnij kolejkę ICE. */
    internal suspend fun ustawZdalny(opis: SessionDescription) {
        // With no connection nothing is set and the queue is not drained.
        val local = pc ?: return
        // A rejection throws IllegalStateException, and the flag below stays false.
        suspendCancellableCoroutine<Unit> { cont ->
            local.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(opis: SessionDescription) {}
                override fun onCreateFailure(blad: String?) {}

                override fun onSetSuccess() {
                    cont.resume(Unit)
                }

                override fun onSetFailure(blad: String?) {
                    cont.resumeWithException(IllegalStateException(blad))
                }
            }, opis)
        }
        zdalnyOpisUstawiony = true
        // Kandydaci, którzy przyszli przed zdalnym SDP, dopiero teraz mogą zostać dodani.
        while (kandydaciDoDodania.isNotEmpty()) {
            // Drains in arrival order; later candidates go straight in through dodajKandydata.
            pc?.addIceCandidate(kandydaciDoDodania.removeFirst())
        }
    }

    private fun dodajKandydata(k: IceCandidate) {
        // Candidates must follow the remote description, so earlier ones wait; after teardown pc
        // is null and the direct add does nothing.
        if (zdalnyOpisUstawiony) {
            pc?.addIceCandidate(k)
        } else {
            kandydaciDoDodania.addLast(k)
        }
    }

    /** Dopisuje parametry Opus do SDP (DTX zawsze; niższy bitrate w trybie oszczędnym). */
    private fun dopieszczOpus(sdp: String, oszczedny: Boolean): String {
        // Finds the Opus payload type from its rtpmap line: "a=rtpmap:111 opus/48000/2" gives 111.
        // With no Opus line the SDP is returned unchanged.
        val payload = Regex("a=rtpmap:(\\d+) opus/48000/2").find(sdp)?.groupValues?.get(1)
            ?: return sdp
        // Gives "usedtx=1", or "usedtx=1;maxaveragebitrate=16000" in the saving mode.
        val params = buildString {
            append("usedtx=1")            // DTX: w ciszy nie wysyłamy pakietów
            if (oszczedny) append(";maxaveragebitrate=16000")
        }
        // Jeżeli już jest linia a=fmtp:<payload>, doklejamy do niej parametry.
        val fmtp = Regex("a=fmtp:$payload ([^\r\n]+)").find(sdp)
        // With payload 111, "a=fmtp:111 minptime=10;useinbandfec=1" becomes "a=fmtp:111
        // minptime=10;useinbandfec=1;usedtx=1"; replace changes every identical occurrence of that
        // line.
        return if (fmtp != null) {
            sdp.replace(fmtp.value, "${fmtp.value};$params")
        } else {
            // Otherwise a new fmtp line is inserted right after the rtpmap line, using SDP's CRLF
            // line ends.
            sdp.replace(
                "a=rtpmap:$payload opus/48000/2",
                "a=rtpmap:$payload opus/48000/2\r\na=fmtp:$payload $params",
            )
        }
    }

    // ─────────────────────── Pętle / dźwięk / porządki ─────────────────────────

    internal fun uruchomPetleSygnalow() {
        if (petlaSygnalow?.isActive == true) return
        petlaSygnalow = zakres.launch { petlaSygnalowPetla() }
    }

    internal fun uruchomPetleStatystyk() {
        // A second stats loop is not started while one is active.
        if (petlaStatystyk?.isActive == true) return
        petlaStatystyk = zakres.launch { petlaStatystykPetla() }
    }

    /** Ustala ścieżkę połączenia, RTT i utratę pakietów z raportu statystyk WebRTC. */
    internal fun przetworzStatystyki(statsy: Map<String, RTCStats>) {
        // Prefers the pair the transport reports as selected.
        val transport = statsy.values.firstOrNull {
            it.type == "transport" && it.members["selectedCandidatePairId"] != null
        }
        val paraId = transport?.members?.get("selectedCandidatePairId") as? String
        // Falls back to a nominated, succeeded candidate pair; with neither, nothing is reported.
        val para = paraId?.let { statsy[it] } ?: statsy.values.firstOrNull {
            it.type == "candidate-pair" &&
                it.members["nominated"] as? Boolean == true &&
                it.members["state"] as? String == "succeeded"
        } ?: return

        // Missing candidate type, port or protocol become "?", 0 and "udp"; "address" is tried
        // before "ip".
        fun kandydat(para: RTCStats, klucz: String): Kandydat? {
            val id = para.members[klucz] as? String ?: return null
            val s = statsy[id] ?: return null
            val adres = (s.members["address"] ?: s.members["ip"]) as? String ?: return null
            return Kandydat(
                s.members["candidateType"] as? String ?: "?",
                adres,
                (s.members["port"] as? Number)?.toInt() ?: 0,
                s.members["protocol"] as? String ?: "udp",
            )
        }

        val lokalny = kandydat(para, "localCandidateId")
        val zdalny = kandydat(para, "remoteCandidateId")
        // Seconds to whole milliseconds, truncated: 0.0425 gives 42; a missing value gives -1.
        val rttMs = (para.members["currentRoundTripTime"] as? Number)
            ?.let { (it.toDouble() * 1000).toInt() } ?: -1

        val wejscie = statsy.values.firstOrNull {
            it.type == "inbound-rtp" && it.members["kind"] as? String == "audio"
        }
        val utracone = (wejscie?.members?.get("packetsLost") as? Number)?.toInt() ?: 0
        val odebrane = (wejscie?.members?.get("packetsReceived") as? Number)?.toLong() ?: 0L
        // Percent lost of all packets, truncated: 5 lost and 95 received gives 5; with no counts
        // it is -1.
        val utrataProc = if (utracone + odebrane > 0L) {
            (utracone * 100.0 / (utracone + odebrane)).toInt()
        } else {
            -1
        }

        var sciezka = ""
        var opis = ""
        // Without both candidates the path and description stay empty, but RTT and loss are still
        // reported.
        if (lokalny != null && zdalny != null) {
            val ipv6 = ':' in lokalny.adres || ':' in zdalny.adres
            val obieHost = lokalny.typ == "host" && zdalny.typ == "host"
            sciezka = if (obieHost && !ipv6 && prywatny(lokalny.adres) && prywatny(zdalny.adres)) {
                if (taSamaPodsiec(lokalny.adres, zdalny.adres)) "LAN" else "WAN"
            } else if (ipv6) {
                "IPV6"
            } else {
                "IPV4_STUN"
            }
            opis = "${lokalny.adres}:${lokalny.port} \u2194 ${zdalny.adres}:${zdalny.port} " +
                "(${lokalny.typ}/${zdalny.typ}, ${lokalny.protokol})"
        }
        // Results are passed to aktualizujStatystyki through a coroutine on zakres.
        zakres.launch { aktualizujStatystyki(sciezka, opis, rttMs, utrataProc) }
    }

    /** Adres z prywatnych zakresów IPv4 (10/8, 172.16/12, 192.168/16). */
    private fun prywatny(adres: String): Boolean {
        if (adres.startsWith("10.") || adres.startsWith("192.168.")) return true
        if (adres.startsWith("172.")) {
            val drugi = adres.split(".").getOrNull(1)?.toIntOrNull() ?: -1
            return drugi in 16 until 32
        }
        return false
    }

    /** Porównuje pierwsze trzy oktety dwóch adresów IPv4. */
    private fun taSamaPodsiec(a: String, b: String): Boolean {
        val ka = a.split(".")
        val kb = b.split(".")
        // Needs exactly four parts in each address; the octets are compared as text.
        return ka.size == 4 && kb.size == 4 &&
            ka[0] == kb[0] && ka[1] == kb[1] && ka[2] == kb[2]
    }

    /** Pakuje SDP w obiekt JSON {"sdp": "<pełna treść>"}. */
    internal fun pakietSdp(opis: SessionDescription): String =
        buildJsonObject { put("sdp", opis.description) }.toString()

    /**
     * Returns null for missing data, invalid JSON, a non-object or no "sdp" string; parse errors
     * are caught by runCatching.
     */
    private fun wyjmijSdp(dane: String?): String? = runCatching {
        val obj = json.parseToJsonElement(dane ?: return null).jsonObject
        obj["sdp"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    private fun wyjmijKandydata(dane: String?): IceCandidate? = runCatching {
        // The sdp field is required; a missing mid becomes an empty string and a missing index 0.
        val obj = json.parseToJsonElement(dane ?: return null).jsonObject
        IceCandidate(
            obj["mid"]?.jsonPrimitive?.contentOrNull ?: "",
            obj["indeks"]?.jsonPrimitive?.intOrNull ?: 0,
            obj["sdp"]?.jsonPrimitive?.contentOrNull ?: return null,
        )
    }.getOrNull()

    private fun grajDzwonek() {
        val ctx = kontekst ?: return
        // Ringtone and vibration sit in separate runCatching blocks, so one failing does not stop
        // the other.
        runCatching {
            // Kept before it is set up, so a player that fails there is still released.
            dzwonek = MediaPlayer()
            dzwonek?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()
                )
                setDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                // Loops until cichoDzwonek stops it.
                isLooping = true
                prepare()
                start()
            }
        }
        runCatching {
            // API 31 and later take the vibrator from VibratorManager; older versions use the
            // deprecated service.
            wibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // Repeat index 0 loops the whole pattern until cancel: wait 0, vibrate 700 ms, pause
            // 400, vibrate 700, pause 800.
            wibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 400, 700, 800), 0))
        }
    }

    private fun cichoDzwonek() {
        // stop and release each have their own runCatching, so a failing stop does not skip
        // release.
        runCatching {
            dzwonek?.stop()
        }
        runCatching { dzwonek?.release() }
        dzwonek = null
        runCatching { wibrator?.cancel() }
        wibrator = null
        // Chowa powiadomienie o połączeniu (jeśli jest).
        kontekst?.let { Powiadomienia.schowajPolaczenie(it) }
    }

    private fun trybRozmowy(wlacz: Boolean) {
        val ctx = kontekst ?: return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (wlacz) {
            // Communication mode and audio focus for the call, with the speaker off, so each new
            // connection starts on the earpiece.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = false
            fokus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build()
                )
                .build()
            fokus?.let { am.requestAudioFocus(it) }
        } else {
            // Back to normal mode, releasing the focus taken when the call started.
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
            fokus?.let { am.abandonAudioFocusRequest(it) }
            fokus = null
        }
    }

    /** Sprząta lokalny ciężar i przechodzi do ZAKONCZONA z komunikatem. */
    internal fun zakonczLokalnie(komunikat: String) {
        // Timers stop and ringing is silenced first; the signal loop is not cancelled but ends on
        // its next pass on seeing ZAKONCZONA.
        straznikCzasu?.cancel()
        petlaStatystyk?.cancel()
        cichoDzwonek()
        runCatching { pc?.close() }
        runCatching { pc?.dispose() }
        // pc is null from here, which ends petlaStatystykPetla on its next pass.
        pc = null
        runCatching { sciezkaAudio?.dispose() }; sciezkaAudio = null
        // The track goes before the source it was created from.
        runCatching { zrodloAudio?.dispose() }; zrodloAudio = null
        trybRozmowy(false)
        // Seen signal ids, queued candidates, flags and the stored offer are cleared so the next
        // call starts fresh.
        widzianeSygnaly.clear()
        kandydaciDoDodania.clear()
        zdalnyOpisUstawiony = false
        ostatniaOfertaSdp = ""

        val s = stanWewn.value
        // Only who the call was with and the message are kept; other fields take StanRozmowy's
        // defaults.
        stanWewn.value = StanRozmowy(
            faza = FazaRozmowy.ZAKONCZONA,
            rozmowcaId = s.rozmowcaId, rozmowca = s.rozmowca, komunikat = komunikat,
        )
        // Ekran końcowy zamyka się sam po chwili.
        zakres.launch { zakonczLokalnieKorutyna() }
    }

    // ─────────────────────────── Korutyny akcji ────────────────────────────────

    private suspend fun zadzwonKorutyna(doId: Int) {
        try {
            // Builds the connection, creates and sets the local offer, then sends it as INVITE
            // with call id 0; the returned value becomes the call's polaczenieId.
            zapewnijFabryke()
            zbudujPolaczenie()
            val oferta = stworzOpis(true)
            val polaczenieId = api!!.sygnalWyslij("INVITE", doId, 0, pakietSdp(oferta))
            // Hung up while the INVITE was on its way: the CANCEL that rozlacz had no id for.
            if (stanWewn.value.faza != FazaRozmowy.WYBIERANIE) {
                runCatching { api!!.sygnalWyslij("CANCEL", doId, polaczenieId) }
                return
            }
            // From here candidate sends waiting in onIceCandidate resume, and CANCEL or HANGUP
            // have an id.
            stanWewn.value = stanWewn.value.copy(polaczenieId = polaczenieId)
            uruchomPetleSygnalow()
            // At 30 seconds an unanswered WYBIERANIE leads to rozlacz and a CANCEL.
            straznikCzasu = zakres.launch { pilnujCzasu() }
        } catch (e: Exception) {
            // Any failure, including a failed send, ends the call locally.
            zakonczLokalnie("Nie udało się połączyć")
        }
    }

    private suspend fun odbierzKorutyna(s: StanRozmowy) {
        try {
            zapewnijFabryke()
            zbudujPolaczenie()
            // The stored offer is applied first, which also adds candidates queued while ringing.
            ustawZdalny(SessionDescription(SessionDescription.Type.OFFER, ostatniaOfertaSdp))
            // The answer can only be created after the remote offer is set.
            val odpowiedz = stworzOpis(false)
            // ACCEPT carries the answer; the phase stays LACZENIE here.
            api!!.sygnalWyslij("ACCEPT", s.rozmowcaId, s.polaczenieId, pakietSdp(odpowiedz))
        } catch (e: Exception) {
            zakonczLokalnie("Nie udało się połączyć")
        }
    }

    private suspend fun odrzucKorutyna(s: StanRozmowy) {
        // A failed send is ignored; odrzuc has already ended the call locally.
        runCatching { api!!.sygnalWyslij("REJECT", s.rozmowcaId, s.polaczenieId) }
    }

    private suspend fun rozlaczKorutyna(s: StanRozmowy) {
        // No id means the INVITE has not returned yet; zadzwonKorutyna sends the CANCEL when it
        // sees the phase changed.
        if (s.polaczenieId == 0) return
        // Before the callee answers the call is cancelled; in any later phase it is hung up.
        val typ = if (s.faza == FazaRozmowy.WYBIERANIE) "CANCEL" else "HANGUP"
        runCatching { api!!.sygnalWyslij(typ, s.rozmowcaId, s.polaczenieId) }
    }

    private suspend fun przyjmijSygnalyKorutyna(sygnaly: List<Sygnal>) {
        // Each signal is handled, suspensions included, before the next.
        for (sygnal in sygnaly) obsluzSygnal(sygnal)
    }

    /** Kończy połączenie, którego nikt nie odebrał w wyznaczonym czasie. */
    private suspend fun pilnujCzasu() {
        // Cancelling the job during this delay ends it with no effect.
        delay(30_000L)
        when (stanWewn.value.faza) {
            FazaRozmowy.WYBIERANIE -> rozlacz()
            // An unanswered incoming call ends locally without sending a signal.
            FazaRozmowy.DZWONI -> zakonczLokalnie("Nieodebrane")
            else -> Unit
        }
    }

    private suspend fun petlaSygnalowPetla() {
        while (true) {
            val faza = stanWewn.value.faza
            // Checked before each poll, so the loop ends about a second after a call ends.
            if (faza == FazaRozmowy.SPOKOJ || faza == FazaRozmowy.ZAKONCZONA) break
            // A failed poll is skipped and retried on the next pass.
            runCatching { api!!.sygnalPobierz() }.onSuccess { przyjmijSygnaly(it) }
            delay(1_000L)
        }
    }

    private suspend fun petlaStatystykPetla() {
        while (true) {
            // Polls every two seconds while a connection exists; each report's map goes to
            // przetworzStatystyki.
            val polaczenie = pc ?: break
            polaczenie.getStats { raport -> przetworzStatystyki(raport.statsMap) }
            delay(2_000L)
        }
    }

    private suspend fun zakonczLokalnieKorutyna() {
        // Three seconds on the end screen before it clears itself.
        delay(3_000L)
        zamknijEkranKonca()
    }

    // SDP oferty z ostatniego przychodzącego INVITE.
    internal var ostatniaOfertaSdp: String = ""

    // Czy ścieżkę bieżącego połączenia już zgłoszono.
    internal var raportSciezkiWyslany: Boolean = false

    /**
     * One end of the chosen candidate pair, read from stats, used to classify the path and build
     * its description.
     */
    private data class Kandydat(
        val typ: String,
        val adres: String,
        val port: Int,
        val protokol: String,
    )
}
