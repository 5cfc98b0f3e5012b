/*
 * A Compose screen for registering a phone, with the form fields seeded from the Ustawienia object
 * and kept in saveable state. Pressing the main button starts a coroutine that sends the trimmed
 * fields through api.rejestracja. On success it stores the profile, token, id and account state
 * back in ust, then hands the state to naZarejestrowano. On ApiBlad it shows the error text, which
 * przetlumaczBlad maps from known server codes to messages. Server scanning is left to the caller
 * through naSkanujSerwer.
 */
package pl.elraren.mhphone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Rejestracja nowego telefonu. */
@Composable
fun RejestracjaEkran(
    ust: Ustawienia,
    api: Api,
    komunikatStartowy: String?,
    naZarejestrowano: (stan: String) -> Unit,
    naSkanujSerwer: () -> Unit,
) {
    // The scope is tied to this composition, so a registration request still running is cancelled
    // when the screen leaves composition.
    val zakres = rememberCoroutineScope()
    // The ust values are read only when the state is first created. rememberSaveable then keeps
    // the typed text across configuration changes, so later changes to ust do not overwrite what
    // the user entered.
    var imie by rememberSaveable { mutableStateOf(ust.imie) }
    var nazwisko by rememberSaveable { mutableStateOf(ust.nazwisko) }
    var telefon by rememberSaveable { mutableStateOf(ust.telefon) }
    var email by rememberSaveable { mutableStateOf(ust.email) }
    // While true, the button is disabled and shows a spinner, which blocks a second submission
    // during a request.
    var wysylanie by rememberSaveable { mutableStateOf(false) }
    // An empty string means there is no error to show. A start message from the caller, such as
    // "NIEZATWIERDZONY", is shown at once as "Konto czeka na zatwierdzenie przez administratora".
    var blad by rememberSaveable { mutableStateOf(komunikatStartowy ?: "") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Text(
            "MH-Phone",
            style = MaterialTheme.typography.headlineLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Text(
            "Rozmowy i czat — telefon z telefonem",
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(8.dp))

        // Known codes are translated, and any other message, such as a network error text, is
        // shown verbatim.
        if (blad.isNotEmpty()) {
            Text(
                przetlumaczBlad(blad),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        OutlinedTextField(
            value = imie,
            onValueChange = { imie = it },
            label = { Text("Imię") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = nazwisko,
            onValueChange = { nazwisko = it },
            label = { Text("Nazwisko") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = telefon,
            onValueChange = { telefon = it },
            label = { Text("Numer telefonu") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )

        // Shows the active server's name and address as read from ust; nothing on this screen
        // edits them.
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Dns, contentDescription = null)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Serwer", style = MaterialTheme.typography.labelMedium)
                    Text(
                        ust.serweryNazwaAktywna(),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        ust.serwer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Choosing a different server is handled by the caller; this screen only forwards the
        // click.
        OutlinedButton(
            onClick = naSkanujSerwer,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Skanuj serwer")
        }

        Spacer(Modifier.height(4.dp))

        // Clearing the old error and setting wysylanie happen synchronously in the click handler,
        // before the coroutine starts, so the UI shows the sending state at once.
        Button(
            onClick = {
                blad = ""
                wysylanie = true
                zakres.launch {
                    try {
                        val wynik = api.rejestracja(
                            imie = imie.trim(),
                            nazwisko = nazwisko.trim(),
                            telefon = telefon.trim(),
                            email = email.trim(),
                        )
                        // Settings are written only after the server call returns, so a failed
                        // attempt leaves ust unchanged.
                        ust.imie = imie
                        ust.nazwisko = nazwisko
                        ust.telefon = telefon
                        ust.email = email
                        // The token and id come from the server response and identify this phone
                        // in later API calls.
                        ust.token = wynik.token
                        ust.mojeId = wynik.id
                        ust.stanKonta = wynik.stan
                        // Called last, after every field is saved, so the caller can rely on ust
                        // already holding the new token and id.
                        naZarejestrowano(wynik.stan)
                    } catch (e: ApiBlad) {
                        // Only ApiBlad is caught here; any other exception is not handled in this
                        // block. A null message falls back to "Nieznany błąd".
                        blad = e.message ?: "Nieznany błąd"
                    } finally {
                        // Runs after success and after failure alike, so the button always becomes
                        // enabled again.
                        wysylanie = false
                    }
                }
            },
            enabled = !wysylanie,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner replaces the label, and its height matches the 20 dp text line so the
            // button keeps its size.
            if (wysylanie) CircularProgressIndicator(modifier = Modifier.height(20.dp))
            else Text("ZAREJESTRUJ TELEFON")
        }

        // Tells the user that registration only sends a request, and that an administrator must
        // approve the account before lists, chat and calls become available.
        Text(
            "Po wysłaniu zgłoszenia administrator musi zatwierdzić Twoje konto — dostaniesz dostęp do listy użytkowników, czatu i rozmów.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Zamienia kod błędu serwera na komunikat dla użytkownika; nieznane kody zwraca bez zmian. */
fun przetlumaczBlad(blad: String): String = when (blad) {
    "NIEZATWIERDZONY" -> "Konto czeka na zatwierdzenie przez administratora"
    "BRAK_UPRAWNIEN" -> "Brak uprawnień administratora"
    "ZABLOKOWANY" -> "Konto jest zablokowane — skontaktuj się z administratorem"
    "BRAK_DOSTEPU" -> "Serwer nie rozpoznaje tego telefonu — zarejestruj się ponownie"
    else -> blad
}
