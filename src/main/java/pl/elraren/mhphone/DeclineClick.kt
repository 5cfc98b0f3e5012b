package pl.elraren.mhphone

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Odrzuca zgłoszenie jednego oczekującego. */
internal class DeclineClick(
    private val oczekujacy: Oczekujacy,
    private val scope: CoroutineScope,
    private val api: Api,
    private val onChange: () -> Unit,
    private val ladowanie: MutableState<Boolean>,
    private val blad: MutableState<String>,
    private val lista: MutableState<List<Oczekujacy>>,
) : () -> Unit {
    override fun invoke() = decyzjaAdmina(oczekujacy, "odrzuc", scope, api, onChange, ladowanie, blad, lista)
}
