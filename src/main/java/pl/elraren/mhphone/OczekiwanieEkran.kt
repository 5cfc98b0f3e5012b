/*
 * Shows a waiting screen for an account that is pending approval, checking its status with the
 * server every five seconds and whenever the user asks. Each check calls api.status and copies the
 * state, role and id into the shared Ustawienia object. A state of "ZATWIERDZONY" calls
 * naZatwierdzono. A "BRAK_DOSTEPU" error clears the stored account and calls naZmienDane, while
 * other ApiBlad messages are shown translated under the status. The "ZABLOKOWANY" state replaces
 * the spinner with a blocked-account notice.
 */
package pl.elraren.mhphone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun OczekiwanieEkran(ust: Ustawienia, api: Api, naZatwierdzono: () -> Unit, naZmienDane: () -> Unit) {
    val zakres = rememberCoroutineScope()
    // Starts from the stored state so a blocked account shows its notice before the first check
    // returns; rememberSaveable keeps stan, powod and blad across configuration changes.
    var stan by rememberSaveable { mutableStateOf(ust.stanKonta) }
    var powod by rememberSaveable { mutableStateOf("") }
    var blad by rememberSaveable { mutableStateOf("") }

    suspend fun sprawdz() {
        try {
            val st = api.status()
            // Clearing the error first lets a successful check hide a message left by an earlier
            // failed one.
            blad = ""
            stan = st.stan
            // A null reason becomes empty, so the blocked branch falls back to the generic contact
            // text.
            powod = st.powodBlokady ?: ""
            ust.stanKonta = st.stan
            ust.rola = st.rola
            ust.mojeId = st.id
            // This runs on every successful check that sees the approved state, so the callback
            // can be called more than once if the screen stays shown.
            if (st.stan == "ZATWIERDZONY") {
                naZatwierdzono()
            }
        } catch (e: ApiBlad) {
            if (e.message == "BRAK_DOSTEPU") {
                ust.wyczyscKonto()
                naZmienDane()
            } else {
                blad = e.message ?: ""
            }
        }
    }

    // The Unit key starts the loop once when the screen enters composition, and leaving it cancels
    // the loop. The next check starts five seconds after the previous one finishes, so a slow
    // reply stretches the interval.
    LaunchedEffect(Unit) {
        while (true) {
            sprawdz()
            delay(5_000)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Default.HourglassTop,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(20.dp))
        if (stan == "ZABLOKOWANY") {
            Text(
                "Konto zablokowane",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (powod.isNotEmpty()) powod else "Skontaktuj się z administratorem.",
                textAlign = TextAlign.Center,
            )
        } else {
            Text("Czeka na zatwierdzenie", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                "${ust.imie} ${ust.nazwisko}\n${ust.serwer}",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
            Text(
                "Administrator musi zatwierdzić Twoje zgłoszenie.\nTen ekran sam przejdzie dalej po zatwierdzeniu.",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (blad.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(przetlumaczBlad(blad), color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(24.dp))
        Button(onClick = {
            zakres.launch {
                sprawdz()
            }
        }) { Text("Sprawdź teraz") }
        // Unlike the BRAK_DOSTEPU path, this leaves the stored account data untouched.
        TextButton(onClick = naZmienDane) { Text("Użyj innego konta") }
    }
}
