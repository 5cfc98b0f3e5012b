/*
 * Keeps the app's persistent settings in one private SharedPreferences file: a JSON list of server
 * profiles with an active index, account fields and switches. Each stored property reads or writes
 * its key on every access, with writes sent through apply(). The current server address is derived
 * from the active profile, and ustawSerwerZeSkanu updates the list and the index together.
 */
package pl.elraren.mhphone

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import kotlinx.serialization.json.Json

/** Trwałe ustawienia w SharedPreferences: serwer, token konta, stan, polling. */
class Ustawienia(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("mhphone", Context.MODE_PRIVATE)
    /**
     * Unknown keys are ignored, so stored profile JSON with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Identyfikator urządzenia; "brak", gdy system go nie zwrócił. */
    val androidId: String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "brak"

    // ── profile serwerów (lista + indeks aktywny) ────────────────────────────

    private fun domyslne() = listOf(
        ProfilSerwera("Hosting publiczny", ""),
        ProfilSerwera("Poligon (dev)", "http://192.168.1.10:8124")
    )

    /**
     * Falls back to the two default profiles when the key is absent, the JSON fails to decode, or
     * it decodes to an empty list, so reads never yield an empty list.
     */
    var serwery: List<ProfilSerwera>
        get() {
            val j = sp.getString(K_SERWERY, "") ?: ""
            if (j.isNotEmpty()) {
                runCatching {
                    json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(ProfilSerwera.serializer()), j)
                }.getOrNull()?.let { if (it.isNotEmpty()) return it }
            }
            return domyslne()
        }
        set(v) {
            // An empty list is stored as the defaults, keeping later reads non-empty.
            sp.edit().putString(K_SERWERY,
                json.encodeToString(kotlinx.serialization.builtins.ListSerializer(ProfilSerwera.serializer()),
                    v.ifEmpty { domyslne() })).apply()
        }

    /**
     * The getter clamps the stored index into the list, so a stored 5 with two profiles reads as
     * 1; the setter stores the value unclamped, and each read decodes the list again.
     */
    var aktywnySerwer: Int
        get() = sp.getInt(K_AKTYWNY, 0).coerceIn(0, (serwery.size - 1).coerceAtLeast(0))
        set(v) { sp.edit().putInt(K_AKTYWNY, v).apply() }

    /** Adres serwera = URL profilu aktywnego. */
    val serwer: String get() = serwery.getOrNull(aktywnySerwer)?.adres.orEmpty().trim()

    fun serweryNazwaAktywna(): String = serwery.getOrNull(aktywnySerwer)?.nazwa ?: "Hosting publiczny"

    // ── konto ────────────────────────────────────────────────────────────────

    var token: String
        get() = sp.getString(K_TOKEN, "") ?: ""
        set(v) { sp.edit().putString(K_TOKEN, v).apply() }

    /** id użytkownika. */
    var mojeId: Int
        get() = sp.getInt(K_MOJE_ID, 0)
        set(v) { sp.edit().putInt(K_MOJE_ID, v).apply() }

    /**
     * Name, surname, phone and email are trimmed on write and read back as an empty string when
     * unset.
     */
    var imie: String
        get() = sp.getString(K_IMIE, "") ?: ""
        set(v) { sp.edit().putString(K_IMIE, v.trim()).apply() }

    var nazwisko: String
        get() = sp.getString(K_NAZWISKO, "") ?: ""
        set(v) { sp.edit().putString(K_NAZWISKO, v.trim()).apply() }

    var telefon: String
        get() = sp.getString(K_TELEFON, "") ?: ""
        set(v) { sp.edit().putString(K_TELEFON, v.trim()).apply() }

    var email: String
        get() = sp.getString(K_EMAIL, "") ?: ""
        set(v) { sp.edit().putString(K_EMAIL, v.trim()).apply() }

    /** Stan konta; domyślnie "". */
    var stanKonta: String
        get() = sp.getString(K_STAN, "") ?: ""
        set(v) { sp.edit().putString(K_STAN, v).apply() }

    /** Rola konta; domyślnie "user". */
    var rola: String
        get() = sp.getString(K_ROLA, "user") ?: "user"
        set(v) { sp.edit().putString(K_ROLA, v).apply() }

    // ── sesja / przełączniki ─────────────────────────────────────────────────

    var znacznikCzatu: Long
        get() = sp.getLong(K_ZNACZNIK, 0L)
        set(v) { sp.edit().putLong(K_ZNACZNIK, v).apply() }

    var czuwanie: Boolean
        get() = sp.getBoolean(K_CZUWANIE, true)
        set(v) { sp.edit().putBoolean(K_CZUWANIE, v).apply() }

    /**
     * Defaults to 5 when never set; no range is enforced here.
     */
    var czuwanieInterwal: Int
        get() = sp.getInt(K_INTERWAL, 5)
        set(v) { sp.edit().putInt(K_INTERWAL, v).apply() }

    var autostart: Boolean
        get() = sp.getBoolean(K_AUTOSTART, true)
        set(v) { sp.edit().putBoolean(K_AUTOSTART, v).apply() }

    var oszczedny: Boolean
        get() = sp.getBoolean(K_OSZCZEDNY, false)
        set(v) { sp.edit().putBoolean(K_OSZCZEDNY, v).apply() }

    /**
     * Ustawia aktywny serwer ze skanu i zwraca true, jeśli adres się zmienił.
     * Brak profilu = dopisze nowy profil i go ustawi.
     */
    fun ustawSerwerZeSkanu(nazwa: String, adres: String): Boolean {
        val clean = adres.trim()
        // Captured before any change so the result compares against the address that was active.
        val poprzedni = serwer
        val lista = serwery.toMutableList()
        // Profiles match by trimmed address only, taking the first match; the name plays no part.
        val i = lista.indexOfFirst { it.adres.trim() == clean }
        if (i >= 0) {
            // A differing name replaces the profile, which also stores the address in trimmed
            // form.
            if (lista[i].nazwa != nazwa) lista[i] = ProfilSerwera(nazwa, clean)
            serwery = lista
            aktywnySerwer = i
        } else {
            lista.add(ProfilSerwera(nazwa, clean))
            serwery = lista
            // The new profile is appended and made active: with the two defaults it gets index 2.
            aktywnySerwer = lista.size - 1
        }
        // Rescanning the address that is already active returns false even if its name changed.
        return poprzedni != clean
    }

    /**
     * Token, id, state, role and chat marker then read back as their defaults (empty, 0 or
     * "user"); names, phone, email, servers and switches stay.
     */
    fun wyczyscKonto() {
        sp.edit().remove(K_TOKEN).remove(K_MOJE_ID).remove(K_STAN).remove(K_ROLA).remove(K_ZNACZNIK).apply()
    }

    companion object {
        private const val K_SERWERY = "serwery"
        private const val K_AKTYWNY = "aktywny"
        private const val K_TOKEN = "token"
        private const val K_MOJE_ID = "moje_id"
        private const val K_IMIE = "imie"
        private const val K_NAZWISKO = "nazwisko"
        private const val K_TELEFON = "telefon"
        private const val K_EMAIL = "email"
        private const val K_STAN = "stan"
        private const val K_ROLA = "rola"
        private const val K_ZNACZNIK = "znacznik"
        private const val K_CZUWANIE = "czuwanie"
        private const val K_INTERWAL = "interwal"
        private const val K_AUTOSTART = "autostart"
        private const val K_OSZCZEDNY = "oszczedny"
    }
}
