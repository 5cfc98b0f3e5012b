package pl.elraren.mhphone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonPrimitive

/** Diagnostyka: aktywny serwer i jego diag oraz adres publiczny widziany przez STUN. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnostykaEkran(ust: Ustawienia, api: Api, naWstecz: () -> Unit) {
    var serwer by remember { mutableStateOf("sprawdzanie…") }
    var stun by remember { mutableStateOf("sprawdzanie…") }
    var przebieg by remember { mutableIntStateOf(0) }

    LaunchedEffect(przebieg) {
        serwer = try {
            api.diag().filterKeys { it != "ok" }.entries.joinToString("\n") { (k, w) ->
                "$k: ${if (w is JsonPrimitive) w.content else w.toString()}"
            }
        } catch (e: ApiBlad) { przetlumaczBlad(e.message ?: "") }
        // The same STUN server that the calls use.
        stun = Stun.zapytaj("stun.l.google.com")?.let { "Adres publiczny: ${it.adres}:${it.port}" }
            ?: "STUN nie odpowiada — adres publiczny nieznany"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Diagnostyka") },
                navigationIcon = { IconButton(onClick = naWstecz) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Wstecz") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            )
        },
    ) { wciecia ->
        Column(
            Modifier.fillMaxSize().padding(wciecia).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Serwer: ${ust.serweryNazwaAktywna()}", style = MaterialTheme.typography.titleMedium)
            Text(ust.serwer, style = MaterialTheme.typography.bodySmall)
            Text(serwer, style = MaterialTheme.typography.bodyMedium)
            Text("STUN", style = MaterialTheme.typography.titleMedium)
            Text(stun, style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(onClick = { przebieg++ }) { Text("Odśwież") }
        }
    }
}
