/*
 * Shows one conversation with `rozmowca` and sends text or photo messages to them. The message
 * list is read from `dao.rozmowa` as a flow. A send never appends to that list directly: it calls
 * `api`, then inserts the returned message into `dao`, and the flow re-emits with the new row. One
 * `wysylanie` flag covers both send paths, disabling the buttons and showing a spinner while a
 * request runs. Only `ApiBlad` failures are caught; their message goes into `blad` and is shown
 * under the list.
 */
package pl.elraren.mhphone

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pl.elraren.mhphone.baza.CzatDao
import pl.elraren.mhphone.baza.UzytkownikEncja
import pl.elraren.mhphone.baza.WiadomoscEncja

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CzatEkran(
    ust: Ustawienia,
    api: Api,
    dao: CzatDao,
    rozmowca: UzytkownikEncja,
    naWstecz: () -> Unit,
    naDzwon: () -> Unit,
) {
    val kontekst = LocalContext.current
    val zakres = rememberCoroutineScope()
    // The empty initial list is shown until the DAO flow emits, so the list and the scroll effect
    // start from zero items.
    val wiadomosci by dao.rozmowa(ust.mojeId, rozmowca.id).collectAsState(initial = emptyList())
    var tekst by rememberSaveable { mutableStateOf("") }
    var wysylanie by rememberSaveable { mutableStateOf(false) }
    var blad by rememberSaveable { mutableStateOf("") }
    val stanListy = rememberLazyListState()

    // Po odświeżeniu otwartej rozmowy: odczytaj, przewiń na dół.
    LaunchedEffect(rozmowca.id, wiadomosci.size) {
        // The effect is keyed on the list size, so it reruns when messages are added or removed
        // but not when a row only changes fields such as `dostarczono`. Each run marks the
        // conversation read before scrolling; with 5 messages it scrolls to index 4.
        dao.oznaczPrzeczytane(ust.mojeId, rozmowca.id)
        if (wiadomosci.isNotEmpty()) {
            stanListy.animateScrollToItem(wiadomosci.size - 1)
        }
    }

    // The picker returns a null uri when the user backs out, and then nothing is sent and the
    // state is left unchanged.
    val wyborZdjeciaLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        wysylanie = true; blad = ""
        zakres.launch {
            try {
                // `runCatching` turns any failure while compressing into an `ApiBlad`, so an
                // unreadable image reaches the same catch and error text as a failed upload.
                val jpeg = runCatching { Zdjecia.skompresuj(kontekst, uri) }.getOrNull()
                    ?: throw ApiBlad("Nie można odczytać zdjęcia.")
                // The compressed JPEG is uploaded, then saved under the returned message id ({id}.jpg,
                // as the pulse names it), so the bubble can draw it from plikLokalny without
                // downloading it.
                val wynik = api.czatWyslijZdjecie(rozmowca.id, jpeg)
                val lokalna = Zdjecia.zapisz(kontekst, wynik.id, jpeg)
                // The row uses the server's id and send time with `dostarczono` null, so the
                // bubble shows a single tick. Setting `przeczytana` to true keeps the user's own
                // message from counting as unread.
                dao.wstaw(
                    listOf(
                        WiadomoscEncja(
                            id = wynik.id, odId = ust.mojeId, doId = rozmowca.id,
                            typ = "zdjecie", tresc = null, plikLokalny = lokalna,
                            wyslano = wynik.wyslano, dostarczono = null,
                            przeczytana = true,
                        ),
                    ),
                )
            } catch (e: ApiBlad) {
                blad = e.message ?: "Nie wysłano zdjęcia"
            } finally {
                wysylanie = false
            }
        }
    }

    // Besides the empty check, this returns early while a send is running, which also stops a
    // second tap that lands before the button's disabled state is recomposed.
    fun wyslijTekst() {
        val tresc = tekst.trim()
        if (tresc.isEmpty() || wysylanie) return
        wysylanie = true; blad = ""
        zakres.launch {
            try {
                val wynik = api.czatWyslij(rozmowca.id, tresc)
                dao.wstaw(
                    listOf(
                        WiadomoscEncja(
                            id = wynik.id, odId = ust.mojeId, doId = rozmowca.id,
                            typ = "tekst", tresc = tresc, plikLokalny = null,
                            wyslano = wynik.wyslano, dostarczono = null,
                            przeczytana = true,
                        ),
                    ),
                )
                // The field is cleared only after the insert succeeds, so on an `ApiBlad` the
                // typed text stays in place to be sent again.
                tekst = ""
            } catch (e: ApiBlad) {
                blad = e.message ?: "Nie wysłano"
            } finally {
                wysylanie = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { CzatTytul(rozmowca) },
                navigationIcon = { CzatPrzyciskWstecz(naWstecz) },
                actions = { CzatPrzyciskDzwon(naDzwon) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            )
        },
    ) { wciecia ->
        Column(Modifier.fillMaxSize().padding(wciecia)) {
            // `weight(1f)` gives the list all the height left over, which keeps the error line and
            // the input row pinned to the bottom.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp),
                state = stanListy,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying items by message id keeps each bubble's identity, and its remembered
                // bitmap, stable when the flow emits a new list. LazyColumn rejects duplicate
                // keys, so ids must be unique within a conversation.
                items(wiadomosci, key = { it.id }) { w ->
                    DymekWiadomosci(w, w.odId == ust.mojeId)
                }
            }

            // `blad` is reset to empty at the start of every send, so an old error disappears as
            // soon as the user retries.
            if (blad.isNotEmpty()) {
                Text(
                    przetlumaczBlad(blad),
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Pole tekstu + wysyłka.
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The photo path relies on this disabled state to prevent overlapping sends,
                // because the launcher callback itself never checks `wysylanie`.
                IconButton(
                    onClick = {
                        wyborZdjeciaLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    enabled = !wysylanie,
                ) {
                    Icon(Icons.Filled.Image, contentDescription = "Prześlij zdjęcie")
                }
                OutlinedTextField(
                    value = tekst,
                    onValueChange = { tekst = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Wiadomość") },
                    maxLines = 4,
                )
                // `isNotBlank` mirrors the trim-and-empty check in `wyslijTekst`, so the button is
                // off exactly when a tap would do nothing.
                IconButton(
                    onClick = { wyslijTekst() },
                    enabled = !wysylanie && tekst.isNotBlank(),
                ) {
                    CzatWyslijIkona(wysylanie)
                }
            }
        }
    }
}

// ====================== Dymek wiadomości ======================

@Composable
private fun DymekWiadomosci(w: WiadomoscEncja, moja: Boolean) {
    val kontekst = LocalContext.current
    // Own messages sit at the end and use the primary container colour. The bottom corner on the
    // sender's side is rounded only 2dp, which gives the bubble a small tail.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (moja) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(
                    color = if (moja) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant,
                    shape = RoundedCornerShape(
                        topStart = 12.dp, topEnd = 12.dp,
                        bottomStart = if (moja) 12.dp else 2.dp,
                        bottomEnd = if (moja) 2.dp else 12.dp,
                    ),
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            if (w.typ == "zdjecie") {
                // Keying `remember` on the path decodes the file once per path rather than on
                // every recomposition. A null path or a path with no file yields null.
                val mapa = remember(w.plikLokalny) {
                    w.plikLokalny?.let { p ->
                        val plik = Zdjecia.plik(kontekst, p)
                        if (plik.isFile) BitmapFactory.decodeFile(plik.absolutePath) else null
                    }
                }
                if (mapa != null) {
                    Image(
                        bitmap = mapa.asImageBitmap(),
                        contentDescription = "Zdjęcie",
                        modifier = Modifier.widthIn(max = 280.dp).heightIn(max = 320.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // When there is no decoded bitmap, a fixed 120dp box with a spinner stands in
                    // for the photo.
                    Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
            // Any message with non-null `tresc` shows text, whatever its type. Photo rows inserted
            // by this screen carry null text, so they show only the image.
            w.tresc?.let { Text(it) }
            Spacer(Modifier.size(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The time is the part after the first space, cut to five characters: "D 14:37:22"
                // gives "14:37". If there is no space, `substringAfter` returns the whole string
                // and its first five characters are shown.
                Text(
                    text = w.wyslano.substringAfter(' ').take(5),
                    style = MaterialTheme.typography.labelSmall,
                )
                // Ticks appear only on the user's own messages: one while `dostarczono` is null,
                // two once it holds a value.
                if (moja) {
                    Spacer(Modifier.size(4.dp))
                    Text(
                        text = if (w.dostarczono != null) "✓✓" else "✓",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}

// ====================== Pasek górny i przycisk wysyłki ======================

@Composable
private fun CzatTytul(rozmowca: UzytkownikEncja) {
    // The title shows the full name on the first line and the value from `obecnosc` for this user
    // in a smaller style below it.
    Column {
        Text("${rozmowca.imie} ${rozmowca.nazwisko}", style = MaterialTheme.typography.titleMedium)
        Text(obecnosc(rozmowca), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun CzatPrzyciskWstecz(naWstecz: () -> Unit) {
    IconButton(onClick = naWstecz) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Wstecz")
    }
}

@Composable
private fun CzatPrzyciskDzwon(naDzwon: () -> Unit) {
    IconButton(onClick = naDzwon) {
        Icon(Icons.Filled.Call, contentDescription = "Zadzwoń")
    }
}

@Composable
private fun CzatWyslijIkona(wysylanie: Boolean) {
    // While a send runs, a 20dp spinner takes the icon's place inside the disabled send button.
    if (wysylanie) CircularProgressIndicator(modifier = Modifier.size(20.dp))
    else Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Wyślij")
}
