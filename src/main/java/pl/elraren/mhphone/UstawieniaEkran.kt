package pl.elraren.mhphone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Ustawienia czuwania i rozmów; serwer zmienia się tylko przez podpisany kod QR. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UstawieniaEkran(ust: Ustawienia, api: Api, naWstecz: () -> Unit, naSkanuj: () -> Unit) {
    val kontekst = LocalContext.current.applicationContext
    val zakres = rememberCoroutineScope()
    var czuwanie by remember { mutableStateOf(ust.czuwanie) }
    var interwal by remember { mutableStateOf(ust.czuwanieInterwal.toString()) }
    var autostart by remember { mutableStateOf(ust.autostart) }
    var oszczedny by remember { mutableStateOf(ust.oszczedny) }
    var test by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ustawienia") },
                navigationIcon = { IconButton(onClick = naWstecz) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Wstecz") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            )
        },
    ) { wciecia ->
        Column(
            Modifier.fillMaxSize().padding(wciecia).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Przelacznik("Czuwanie w tle", czuwanie) {
                czuwanie = it; ust.czuwanie = it
                if (it) UslugaCzuwania.uruchom(kontekst) else UslugaCzuwania.zatrzymaj(kontekst)
            }
            OutlinedTextField(
                value = interwal,
                onValueChange = { t -> interwal = t; t.toIntOrNull()?.let { ust.czuwanieInterwal = it } },
                label = { Text("Odstęp czuwania (s)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            Przelacznik("Start po włączeniu telefonu", autostart) { autostart = it; ust.autostart = it }
            Przelacznik("Tryb oszczędny rozmów", oszczedny) { oszczedny = it; ust.oszczedny = it }

            Text("Serwer: ${ust.serweryNazwaAktywna()}", style = MaterialTheme.typography.titleMedium)
            Text(ust.serwer, style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = naSkanuj, modifier = Modifier.fillMaxWidth()) { Text("Skanuj serwer") }
            OutlinedButton(onClick = {
                test = "sprawdzanie…"
                zakres.launch {
                    test = try {
                        api.diag(ust.serwer)
                        "Serwer odpowiada"
                    } catch (e: ApiBlad) { przetlumaczBlad(e.message ?: "") }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Testuj serwer") }
            if (test.isNotEmpty()) Text(test, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun Przelacznik(napis: String, wlaczony: Boolean, naZmiane: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { naZmiane(!wlaczony) }, verticalAlignment = Alignment.CenterVertically) {
        Text(napis, Modifier.weight(1f))
        Switch(checked = wlaczony, onCheckedChange = naZmiane)
    }
}
