/*
 * Shows a list of past calls fetched from api.polaczeniaMoje, with a back button and a refresh
 * action in the top bar. A LaunchedEffect keyed on a counter runs the fetch on first composition
 * and again each time Odśwież bumps the counter, setting a loading flag around it. The body shows
 * an error line if one is set, then a spinner, an empty-list message or one row per call.
 */
package pl.elraren.mhphone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoriaEkran(api: Api, naWstecz: () -> Unit) {
    var lista by remember { mutableStateOf<List<PolaczenieHist>>(emptyList()) }
    var ladowanie by remember { mutableStateOf(true) }
    var blad by remember { mutableStateOf("") }
    // Bumped only by the refresh button; its value matters only as the effect key.
    var przebieg by remember { mutableIntStateOf(0) }

    // Changing the key cancels any running fetch and starts a new one. The error is cleared first
    // so an old message doesn't stay on screen during a reload that succeeds.
    LaunchedEffect(przebieg) {
        ladowanie = true; blad = ""
        // On ApiBlad the previous list stays and the message is stored, or an empty string if it
        // is null. The finally block turns the spinner off whether or not the call succeeded.
        try { lista = api.polaczeniaMoje() } catch (e: ApiBlad) { blad = e.message ?: "" } finally { ladowanie = false }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Historia połączeń") },
                navigationIcon = { TextButton(onClick = naWstecz) { Text("Wstecz") } },
                actions = { TextButton(onClick = { przebieg++ }) { Text("Odśwież") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            )
        },
    ) { wciecia ->
        Column(modifier = Modifier.fillMaxSize().padding(wciecia)) {
            // Drawn above the content, so after a failed refresh the error sits over the list kept
            // from earlier.
            if (blad.isNotEmpty()) Text(przetlumaczBlad(blad), modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
            if (ladowanie) Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() }
            else if (lista.isEmpty()) Text("Jeszcze nie było połączeń.", modifier = Modifier.padding(16.dp))
            else LazyColumn {
                // Keys come from id, so ids in the list must be distinct, because Compose's lazy
                // list throws on duplicate keys.
                items(lista, key = { it.id }) { h ->
                    ListItem(
                        headlineContent = {
                            val strzalka = if (h.kierunek == "wychodzace") "→" else "←"
                            Text("$strzalka ${h.drugi}")
                        },
                        supportingContent = {
                            val czas = h.rozpoczeto?.replace("T", " ") ?: ""
                            Text("$czas  ·  ${opisWyniku(h.wynik)}")
                        },
                        modifier = Modifier.clickable { },
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Maps result codes to labels. An empty string and null both read as in progress, and unknown
 * codes fall back to lowercase, so "INNY" becomes "inny".
 */
private fun opisWyniku(wynik: String?): String = when (wynik) {
    "" -> "w toku"
    "ROZMOWA" -> "rozmowa"
    "NIEODEBRANE" -> "nieodebrane"
    "ODRZUCONE" -> "odrzucone"
    "ZAJETE" -> "zajęte"
    "ANULOWANE" -> "anulowane"
    "NIEUDANE" -> "nieudane (sieć)"
    else -> wynik?.lowercase() ?: "w toku"
}
