package pl.elraren.mhphone

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Zatwierdza zgłoszenie jednego oczekującego. */
internal class AcceptClick(
    private val oczekujacy: Oczekujacy,
    private val scope: CoroutineScope,
    private val api: Api,
    private val onChange: () -> Unit,
    private val ladowanie: MutableState<Boolean>,
    private val blad: MutableState<String>,
    private val lista: MutableState<List<Oczekujacy>>,
) : () -> Unit {
    override fun invoke() = decyzjaAdmina(oczekujacy, "zatwierdz", scope, api, onChange, ladowanie, blad, lista)
}

/** Wysyła decyzję, potem przeładowuje listę i zgłasza zmianę; błąd serwera trafia do [blad]. */
internal fun decyzjaAdmina(
    oczekujacy: Oczekujacy, decyzja: String, scope: CoroutineScope, api: Api, onChange: () -> Unit,
    ladowanie: MutableState<Boolean>, blad: MutableState<String>, lista: MutableState<List<Oczekujacy>>,
) {
    scope.launch {
        ladowanie.value = true
        blad.value = ""
        try {
            api.adminDecyzja(oczekujacy.id, decyzja)
            lista.value = api.adminOczekujacy()
            onChange()
        } catch (e: ApiBlad) {
            blad.value = e.message ?: ""
        } finally {
            ladowanie.value = false
        }
    }
}
