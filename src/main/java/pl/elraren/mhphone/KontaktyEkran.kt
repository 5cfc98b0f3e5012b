package pl.elraren.mhphone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.elraren.mhphone.baza.CzatDao
import pl.elraren.mhphone.baza.UzytkownikEncja

/** "dostępny", kiedy ostatnio widziany, albo "niedostępny", gdy serwer go jeszcze nie widział. */
fun obecnosc(u: UzytkownikEncja): String = when {
    u.dostepny -> "dostępny"
    u.ostatnioWidziany.isEmpty() -> "niedostępny"
    else -> "ostatnio: ${u.ostatnioWidziany}"
}

/** Lista pracowników z serwera z liczbą nieprzeczytanych wiadomości od każdego. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KontaktyEkran(
    ust: Ustawienia,
    dao: CzatDao,
    naCzat: (UzytkownikEncja) -> Unit,
    naDzwon: (UzytkownikEncja) -> Unit,
    naHistoria: () -> Unit,
    naDiagnostyka: () -> Unit,
    naUstawienia: () -> Unit,
    naAdmin: () -> Unit,
    doZatwierdzenia: Int,
) {
    val uzytkownicy by dao.uzytkownicy().collectAsState(initial = emptyList())
    val nieprzeczytane by dao.nieprzeczytane(ust.mojeId).collectAsState(initial = emptyList())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kontakty") },
                actions = {
                    IconButton(onClick = naHistoria) { Icon(Icons.Default.History, "Historia połączeń") }
                    IconButton(onClick = naDiagnostyka) { Icon(Icons.Default.NetworkCheck, "Diagnostyka") }
                    IconButton(onClick = naUstawienia) { Icon(Icons.Default.Settings, "Ustawienia") }
                    // Only the administrator sees the approvals entry, with the count of waiting
                    // registrations.
                    if (ust.rola == "admin") IconButton(onClick = naAdmin) {
                        BadgedBox(badge = { if (doZatwierdzenia > 0) Badge { Text("$doZatwierdzenia") } }) {
                            Icon(Icons.Default.AdminPanelSettings, "Akceptacja rejestracji")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            )
        },
    ) { wciecia ->
        if (uzytkownicy.isEmpty()) {
            Text("Brak innych użytkowników.", modifier = Modifier.padding(wciecia).padding(16.dp))
        } else LazyColumn(Modifier.fillMaxSize().padding(wciecia)) {
            items(uzytkownicy, key = { it.id }) { u ->
                val ile = nieprzeczytane.firstOrNull { it.odId == u.id }?.ile ?: 0
                ListItem(
                    headlineContent = { Text("${u.imie} ${u.nazwisko}") },
                    supportingContent = {
                        Text("${u.telefon} · ${obecnosc(u)}")
                    },
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (ile > 0) Badge { Text("$ile") }
                            IconButton(onClick = { naDzwon(u) }) { Icon(Icons.Default.Call, "Zadzwoń do ${u.imie}") }
                        }
                    },
                    modifier = Modifier.clickable { naCzat(u) },
                )
                HorizontalDivider()
            }
        }
    }
}
