/*
 * Shows the registrations waiting for approval, fetched through api.adminOczekujacy, with a
 * spinner while loading and an error line when a call fails. Three state holders (the list, the
 * loading flag and the error text) are read here through delegated vars and are also passed as
 * objects to AdminEkranItemContent for each card, so the content of every entry works on the same
 * state this screen draws. The fetch runs once when the screen opens and again from the refresh
 * action in the top bar, both times through odswiez.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun AdminEkran(api: Api, naWstecz: () -> Unit, naZmiana: () -> Unit) {
    val zakres = rememberCoroutineScope()
    // Kept as a state object, and not only as a delegated var, so the object itself can be passed
    // to each card's content.
    val listaStan = remember { mutableStateOf<List<Oczekujacy>>(emptyList()) }
    var lista by listaStan
    // Starts as true so the first frame shows the spinner instead of the empty-list message before
    // the first fetch finishes.
    val ladowanieStan = remember { mutableStateOf(true) }
    var ladowanie by ladowanieStan
    val bladStan = remember { mutableStateOf("") }
    var blad by bladStan

    // Clears the old error before fetching. On ApiBlad the previous list stays in place and only
    // the error is set. The finally block resets the loading flag after success or failure, so the
    // spinner does not remain after a failed call. An ApiBlad with a null message leaves blad
    // empty, which hides the error line.
    suspend fun odswiez() {
        ladowanie = true
        blad = ""
        try { lista = api.adminOczekujacy() } catch (e: ApiBlad) { blad = e.message ?: "" } finally { ladowanie = false }
    }
    // The Unit key runs the fetch once, when the screen enters composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) { odswiez() }

    fun decyzja(id: Int, co: String) {
        zakres.launch {
            try {
                api.adminDecyzja(id, co)
                odswiez()
                naZmiana()
            } catch (e: ApiBlad) { blad = e.message ?: "" }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Akceptacja rejestracji") },
                navigationIcon = {
                    IconButton(onClick = naWstecz) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Wstecz")
                    }
                },
                actions = {
                    IconButton(onClick = { zakres.launch { odswiez() } }) {
                        Icon(Icons.Default.Refresh, "Odśwież")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        }
    ) { wciecia ->
        Column(Modifier.fillMaxSize().padding(wciecia).padding(12.dp)) {
            // The error line sits above the rest, so after a failed refresh it shows together with
            // the list kept from the last successful fetch.
            if (blad.isNotEmpty()) {
                Text(przetlumaczBlad(blad), color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(8.dp))
            }

            // Loading comes first: during a refresh the spinner replaces the list even when the
            // list is not empty.
            if (ladowanie) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) { CircularProgressIndicator() }
            } else if (lista.isEmpty()) {
                Text("Nikt nie czeka na zatwierdzenie.", style = MaterialTheme.typography.bodyLarge)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying by id keeps each card tied to its own entry when a refresh removes or
                    // reorders items.
                    items(lista, key = { it.id }) { user ->
                        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                            // The full card of one entry; its buttons share this screen's list, spinner
                            // and error.
                            with(AdminEkranItemContent(user, zakres, api, naZmiana, ladowanieStan, bladStan, listaStan)) { Content() }
                        }
                    }
                }
            }
        }
    }
}
