/*
 * Checks a server for a newer app build, downloads its APK into the app cache and opens the system
 * installer, with a Compose dialog that drives the download. The dialog gets an InfoAktualizacji
 * from sprawdzAktualizacje, runs pobierzIZainstaluj in a coroutine and turns its byte-count
 * callback into a progress bar. An empty returned string means success and closes the dialog. Any
 * other string is shown as an error, and the user can retry. While a download runs, both buttons
 * and outside dismissal are disabled.
 */
package pl.elraren.mhphone

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive

// Cicha kontrola: błąd lub brak sieci = po cichu "nie nowa" (kod 0).
suspend fun sprawdzAktualizacje(api: Api): InfoAktualizacji {
    try {
        val odp = api.sprawdzAktualizacje(5)
        // The flag counts as true only when its text is exactly "true". Any other value, or a
        // missing key, gives false.
        val jestNowsza = odp.get("jest_nowsza")?.jsonPrimitive?.content == "true"
        // A missing or non-numeric field falls back to 0, "" or 0L instead of failing the whole
        // check.
        val kod = odp.get("wersja_kod")?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        val nazwa = odp.get("wersja_nazwa")?.jsonPrimitive?.content ?: ""
        val rozmiar = odp.get("rozmiar")?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
        return InfoAktualizacji(jestNowsza, kod, nazwa, rozmiar)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled caller is not turned into a silent "no
        // update" result.
        throw e
    } catch (e: Exception) {}
    return InfoAktualizacji(false)
}

// Pobiera APK, sprawdza rozmiar (co najmniej 1000 B) i uruchamia systemowy instalator.
// Błąd → komunikat po polsku, sukces → pusty napis.
suspend fun pobierzIZainstaluj(context: Context, api: Api, wersjaKod: Int,
                               naPostep: ((Long, Long) -> Unit)? = null): String {
    return try {
        val katalog = java.io.File(context.cacheDir, "update").apply { mkdirs() }
        // porządek: usuń poprzednie pobrania (nie zostawiaj APK-ów w pamięci)
        katalog.listFiles()?.forEach { it.delete() }
        val plik = java.io.File(katalog, "MH-Phone-$wersjaKod.apk")
        api.pobierzApk(wersjaKod, plik, naPostep)
        // A missing file is reported the same way as a too-small one, and the installer is never
        // started in either case.
        if (!plik.exists() || plik.length() < 1_000) return "Pobrany plik jest uszkodzony"
        // The authority must match a FileProvider declared as the package name plus ".pliki". If
        // it does not, getUriForFile throws, and the generic branch below returns the message.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".pliki", plik)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // the context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        ""
    } catch (e: ApiBlad) {
        // The message from ApiBlad is shown as it is, without the generic prefix used for other
        // exceptions.
        e.message ?: "Błąd aktualizacji"
    } catch (e: Exception) {
        "Błąd aktualizacji: ${e.message}"
    }
}

// Dialog: pokazuje wersję i rozmiar, pobiera z paskiem postępu i od razu
// uruchamia instalator.
@Composable
fun AktualizacjaDialog(info: InfoAktualizacji, api: Api, naZamknij: () -> Unit) {
    val kontekst = LocalContext.current
    val zakres = rememberCoroutineScope()
    val pobieranie = remember { mutableStateOf(false) }
    val postep = remember { mutableFloatStateOf(0f) }
    val blad = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!pobieranie.value) naZamknij() },
        confirmButton = {
            TextButton(enabled = !pobieranie.value, onClick = {
                pobieranie.value = true
                blad.value = ""
                zakres.launch {
                    val err = pobierzIZainstaluj(kontekst, api, info.wersjaKod) { pobrano, calosc ->
                        if (calosc > 0) postep.floatValue = pobrano.toFloat() / calosc.toFloat()
                    }
                    // The flag is reset before the result is handled, so the buttons work again
                    // after an error and the user can retry.
                    pobieranie.value = false
                    if (err.isEmpty()) naZamknij() else blad.value = err
                }
            }) { Text(if (pobieranie.value) "Pobieranie..." else "Zaktualizuj") }
        },
        dismissButton = {
            TextButton(enabled = !pobieranie.value, onClick = naZamknij) { Text("Zamknij") }
        },
        title = { Text("Dostępna aktualizacja") },
        text = {
            Column {
                // Integer division floors to whole MiB. For example, 5 500 000 bytes shows as 5
                // MB, and anything under 1 MiB shows as 0.
                Text("Dostępna wersja ${info.wersjaNazwa} (${info.rozmiar / 1_048_576} MB). " +
                        "Instalacja po wierzchu — konto i czat zostają.")
                if (pobieranie.value) {
                    Spacer(Modifier.height(12.dp))
                    // Postęp jako ułamek pobrane/całość.
                    LinearProgressIndicator(progress = { postep.floatValue },
                        modifier = Modifier.fillMaxWidth())
                }
                // The error is cleared at the start of each attempt, so this shows only the latest
                // failure.
                if (blad.value.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(blad.value, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}
